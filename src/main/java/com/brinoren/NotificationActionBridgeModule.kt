/*
 * Carries notification action taps from Android intents into React Native events, and stores the
 * signed-in account id that notifications are filtered against. buildNotificationActionPayload
 * turns an intent into an actionId plus data map. dispatchNotificationActionIntent emits that map
 * through the most recently constructed module, or parks it in one companion slot. The slot is
 * emptied when JS adds a listener or asks for the initial action. The active account id lives in
 * shared preferences, and clearing it also cancels every notification the app has posted.
 */
package com.brinoren

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class NotificationActionBridgeModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = MODULE_NAME

  /**
   * Goes up once per addListener call and down by removeListeners, and never drops below zero. A
   * positive count is required before an action is emitted instead of parked.
   */
  private var listenerCount = 0

  init {
    // Each new instance overwrites the companion reference, so dispatch always targets the last
    // module constructed.
    activeModule = this
  }

  @ReactMethod
  fun addListener(eventName: String) {
    listenerCount += 1
    // A parked action is delivered once the first listener registers, but only while the React
    // instance is active.
    flushPendingAction()
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // Clamped so that extra removals, such as 1 listener minus a count of 3, give 0 instead of -2.
    listenerCount = (listenerCount - count).coerceAtLeast(0)
  }

  @ReactMethod
  fun consumeInitialNotificationAction(promise: Promise) {
    // Reading and clearing the slot together hands out the parked action once; a second call
    // resolves null.
    val payload = pendingAction
    pendingAction = null
    promise.resolve(payload)
  }

  @ReactMethod
  fun markNotificationSessionActive(accountId: String) {
    // A blank or whitespace-only id is ignored and leaves any stored account unchanged.
    val normalizedAccountId = accountId.trim()
    if (normalizedAccountId.isEmpty()) {
      return
    }

    reactContext
      .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .putString(PREF_ACTIVE_ACCOUNT_ID, normalizedAccountId)
      .apply()
  }

  @ReactMethod
  fun clearNotificationSessionActive() {
    clearNotificationSessionActive(reactContext)
  }

  private fun flushPendingAction() {
    val payload = pendingAction ?: return
    // When JS is not ready, the payload stays in the slot for a later listener or
    // consumeInitialNotificationAction.
    if (!reactContext.hasActiveReactInstance() || listenerCount <= 0) {
      return
    }

    pendingAction = null
    emit(payload)
  }

  private fun emit(payload: WritableMap) {
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(EVENT_NOTIFICATION_ACTION, payload)
  }

  companion object {
    const val MODULE_NAME = "NotificationActionBridge"
    const val EVENT_NOTIFICATION_ACTION = "notificationAction"
    const val EXTRA_ACTION_ID = "mr_notification_action_id"
    const val EXTRA_DATA_PREFIX = "mr_notification_data_"
    const val EXTRA_NOTIFICATION_ID = "mr_notification_id"
    const val EXTRA_RECIPIENT_ACCOUNT_ID = "mr_notification_recipient_account_id"

    private const val PREFS_NAME = "medicine_reminder_notification_session"
    private const val PREF_ACTIVE_ACCOUNT_ID = "active_account_id"

    private var activeModule: NotificationActionBridgeModule? = null
    /**
     * Single slot: a newer undelivered action overwrites an older one.
     */
    private var pendingAction: WritableMap? = null

    fun clearNotificationSessionActive(context: Context) {
      context
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .remove(PREF_ACTIVE_ACCOUNT_ID)
        .apply()

      context.getSystemService(NotificationManager::class.java)?.cancelAll()
    }

    fun canDisplayNotificationForRecipient(context: Context, recipientAccountId: String?): Boolean {
      // A missing or blank recipient never matches, so the result is false even when no account is
      // stored.
      val normalizedRecipientAccountId = recipientAccountId?.trim().orEmpty()
      if (normalizedRecipientAccountId.isEmpty()) {
        return false
      }

      val activeAccountId = context
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .getString(PREF_ACTIVE_ACCOUNT_ID, "")
        ?.trim()
        .orEmpty()

      // Both sides are trimmed, so a stored " a1 " matches the recipient "a1". A missing
      // preference reads as empty and matches nothing.
      return activeAccountId == normalizedRecipientAccountId
    }

    fun buildNotificationActionPayload(intent: Intent?): WritableMap? {
      if (intent == null) {
        return null
      }

      // An intent without an action id yields null, so neither dispatch nor the headless task does
      // anything.
      val actionId = intent.getStringExtra(EXTRA_ACTION_ID)?.trim().orEmpty()
      if (actionId.isEmpty()) {
        return null
      }

      val payload = Arguments.createMap().apply {
        putString("actionId", actionId)
      }
      val data = Arguments.createMap()
      val extras = intent.extras

      if (extras != null) {
        for (key in extras.keySet()) {
          if (key.startsWith(EXTRA_DATA_PREFIX)) {
            // For example, the extra "mr_notification_data_doseId" becomes the data key "doseId".
            // A non-string value is read as null and stored as "".
            val dataKey = key.removePrefix(EXTRA_DATA_PREFIX)
            val value = extras.getString(key) ?: ""
            data.putString(dataKey, value)
          }
        }
      }

      payload.putMap("data", data)
      return payload
    }

    fun dispatchNotificationActionIntent(intent: Intent?) {
      if (intent == null) {
        return
      }

      val payload = buildNotificationActionPayload(intent) ?: return
      val module = activeModule
      // Keep the payload until JS is running and listening.
      if (module == null || !module.reactContext.hasActiveReactInstance() || module.listenerCount <= 0) {
        pendingAction = payload
      } else {
        module.emit(payload)
      }

      // Stripping the action extras means a later call with the same intent builds no payload and
      // dispatches nothing. filter copies the matching keys into a list before any are removed.
      intent.removeExtra(EXTRA_ACTION_ID)
      intent.extras?.keySet()?.filter { it.startsWith(EXTRA_DATA_PREFIX) }?.forEach { key ->
        intent.removeExtra(key)
      }
    }
  }
}
