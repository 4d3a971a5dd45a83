/*
 * Starts the headless JS task "MedicineReminderNotificationAction" with the action payload as
 * data, a 30-second timeout and foreground runs allowed. An intent without an action id starts no
 * task.
 */
package com.brinoren

import android.content.Intent
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.jstasks.HeadlessJsTaskConfig

class NotificationActionHeadlessService : HeadlessJsTaskService() {
  override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
    val actionPayload = NotificationActionBridgeModule.buildNotificationActionPayload(intent) ?: return null

    return HeadlessJsTaskConfig(
      "MedicineReminderNotificationAction",
      actionPayload,
      30_000L,
      true,
    )
  }
}
