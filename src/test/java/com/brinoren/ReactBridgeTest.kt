/*
 * Checks what MainActivity's launch brings up, namely the JS component and the native modules. It
 * also checks how NotificationActionBridgeModule hands a notification action to JS: emitted as an
 * event once a listener exists, or held for consumeInitialNotificationAction. Further tests cover
 * the session account used to filter notification recipients, and AppGroupBridgeModule's widget
 * storage and redraw.
 */
package com.brinoren

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.brinoren.NotificationActionBridgeModule.Companion.EVENT_NOTIFICATION_ACTION
import com.brinoren.NotificationActionBridgeModule.Companion.EXTRA_ACTION_ID
import com.facebook.react.bridge.WritableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReactBridgeTest {
  /**
   * Pads the action id with spaces to show it arrives trimmed; doseId travels under the data
   * prefix.
   */
  private fun actionIntent(actionId: String): Intent =
    launcherIntent().putExtra(EXTRA_ACTION_ID, " $actionId ").putExtra("mr_notification_data_doseId", "dose-1")

  /**
   * Gives what JS receives: the trimmed id, and the data extras without their prefix.
   */
  private fun payload(actionId: String) = mapOf("actionId" to actionId, "data" to mapOf("doseId" to "dose-1"))

  private fun emitted() = reactContext().emittedEvents.map { it.first to (it.second as WritableMap).toHashMap() }

  /**
   * single() asserts that the promise settled exactly once.
   */
  private fun consume(bridge: NotificationActionBridgeModule) =
    RecordingPromise().also { bridge.consumeInitialNotificationAction(it) }.outcomes.single()

  @Test
  fun launcherStartsMainActivityWithTheJsComponentAndTheAppModules() {
    val activity = launchMainActivity().get()

    val context = reactContext()
    assertEquals(listOf("MedicineReminder"), context.runningComponents)
    assertEquals(
      listOf("AppGroupBridge", "LineLoginBridge", "NotificationActionBridge", "QRCodeImageBridge"),
      context.nativeModules.map { it.name },
    )
    assertSame(activity, context.currentActivity)
    assertTrue(context.hasActiveReactInstance())
  }

  @Test
  fun actionAtLaunchIsHeldUntilJsListensThenEmittedOnce() {
    // The action comes with the launch intent before JS listens, so nothing is emitted yet.
    val activity = launchMainActivity(actionIntent("MR_REACT_HEART")).get()
    val bridge = module<NotificationActionBridgeModule>()
    assertTrue(emitted().isEmpty())

    // The first listener flushes the held action; the second finds nothing left.
    bridge.addListener(EVENT_NOTIFICATION_ACTION)
    bridge.addListener(EVENT_NOTIFICATION_ACTION)

    assertEquals(listOf(EVENT_NOTIFICATION_ACTION to payload("MR_REACT_HEART")), emitted())
    // Delivery also strips both extras from the activity's intent.
    assertFalse(activity.intent.hasExtra(EXTRA_ACTION_ID))
    assertFalse(activity.intent.hasExtra("mr_notification_data_doseId"))
    // The emit used up the held action, so consume resolves null.
    assertEquals(null, consume(bridge))
  }

  @Test
  fun consumeInitialNotificationActionResolvesTheHeldActionOnce() {
    launchMainActivity(actionIntent("MR_ACK_REFILL"))
    val bridge = module<NotificationActionBridgeModule>()

    // With no listener the action stays held: the first consume takes it and the second resolves
    // null.
    assertEquals(payload("MR_ACK_REFILL"), consume(bridge))
    assertEquals(null, consume(bridge))
  }

  @Test
  fun newIntentToTheRunningActivityIsEmittedUntilJsRemovesItsListeners() {
    val controller = launchMainActivity()
    val bridge = module<NotificationActionBridgeModule>()
    bridge.addListener(EVENT_NOTIFICATION_ACTION)

    controller.newIntent(actionIntent("MR_REMIND_BLOOD"))
    assertEquals(listOf(EVENT_NOTIFICATION_ACTION to payload("MR_REMIND_BLOOD")), emitted())
    assertFalse(controller.get().intent.hasExtra(EXTRA_ACTION_ID))

    // One removal balances the one addListener, leaving no listener, so the next action is held.
    bridge.removeListeners(1)
    controller.newIntent(actionIntent("MR_REACT_CARE"))
    assertEquals(1, emitted().size)
    assertEquals(payload("MR_REACT_CARE"), consume(bridge))
  }

  @Test
  fun sessionKeepsTheTrimmedAccountIgnoresBlankAndClearCancelsEveryNotification() {
    launchMainActivity()
    val bridge = module<NotificationActionBridgeModule>()
    val notificationManager = app.getSystemService(NotificationManager::class.java)!!

    // The padded account is stored trimmed, and the blank call after it leaves it in place.
    bridge.markNotificationSessionActive("  account-1 ")
    bridge.markNotificationSessionActive("   ")
    assertTrue(NotificationActionBridgeModule.canDisplayNotificationForRecipient(app, "account-1"))

    // Posted directly under id 7, to show that clearing cancels every notification of the app.
    notificationManager.notify(7, Notification.Builder(app, "any").setSmallIcon(R.mipmap.ic_launcher).build())
    bridge.clearNotificationSessionActive()
    assertFalse(NotificationActionBridgeModule.canDisplayNotificationForRecipient(app, "account-1"))
    assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
  }

  @Test
  fun appGroupBridgeSavesAndReadsWidgetDataAndReloadsPlacedWidgets() {
    launchMainActivity()
    val bridge = module<AppGroupBridgeModule>()
    // Placed before anything is saved, so it first draws the sign-in prompt.
    val widgetId = placeWidget()

    bridge.saveToAppGroup("apple_user_id", "user-1")
    bridge.saveToAppGroup("widget_session_token", "token-1")
    bridge.saveToAppGroup("widget_session_expires_at", "2999-01-01T00:00:00Z")
    val saved = RecordingPromise().also { bridge.getFromAppGroup("apple_user_id", it) }
    val unknown = RecordingPromise().also { bridge.getFromAppGroup("no_such_key", it) }
    assertEquals(listOf("user-1"), saved.outcomes)
    assertEquals(listOf(null), unknown.outcomes)
    // Saving alone does not redraw the widget.
    assertEquals("請先登入帳號", widgetText(widgetId, R.id.widget_title))

    // A reload redraws placed widgets from the saved session, showing the take button.
    bridge.reloadWidgetTimelines()
    assertEquals("今天尚未記錄服藥", widgetText(widgetId, R.id.widget_title))
  }
}
