/*
 * Handles taps on notification action buttons. It first dismisses the notification, then drops the
 * action unless its recipient matches the active session account. A matching action with an id is
 * forwarded, with all extras, to the headless JS service, and a wake lock is taken.
 */
package com.brinoren

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.facebook.react.HeadlessJsTaskService

class NotificationActionBroadcastReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // An id of 0 means none was supplied, so no notification is cancelled.
    val notificationId = intent.getIntExtra(NotificationActionBridgeModule.EXTRA_NOTIFICATION_ID, 0)
    if (notificationId != 0) {
      context.getSystemService(NotificationManager::class.java)?.cancel(notificationId)
    }

    val recipientAccountId = intent.getStringExtra(NotificationActionBridgeModule.EXTRA_RECIPIENT_ACCOUNT_ID)?.trim().orEmpty()
    if (!NotificationActionBridgeModule.canDisplayNotificationForRecipient(context, recipientAccountId)) {
      return
    }

    val actionId = intent.getStringExtra(NotificationActionBridgeModule.EXTRA_ACTION_ID)?.trim().orEmpty()
    if (actionId.isEmpty()) {
      return
    }

    context.startService(
      Intent(context, NotificationActionHeadlessService::class.java).apply {
        putExtras(intent)
      },
    )

    HeadlessJsTaskService.acquireWakeLockNow(context)
  }
}
