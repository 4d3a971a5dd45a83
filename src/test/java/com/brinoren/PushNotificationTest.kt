/*
 * Follows a push from its message broadcast to a posted notification, and from a tapped action
 * button to a JS task. Setup marks account-1 as the active notification session and makes the app
 * process look cached. push() then broadcasts a receive intent with the message data as extras,
 * and the tests read back the notifications, their channel and the intents behind their buttons.
 * Firing a button cancels its notification, and NotificationActionHeadlessService starts only
 * while that account is still active.
 */
package com.brinoren

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.brinoren.NotificationActionBridgeModule.Companion.EXTRA_ACTION_ID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {
  private val notificationManager get() = app.getSystemService(NotificationManager::class.java)!!

  @Before
  fun signInAndGoToBackground() {
    // Only pushes addressed to this account are shown, and buttons act only while it stays active.
    module<NotificationActionBridgeModule>().markNotificationSessionActive("account-1")
    // Pushes are posted only while the app is in the background.
    inBackground(true)
  }

  private fun inBackground(background: Boolean) {
    // The faked process list holds only the app's process: cached importance counts as background,
    // foreground importance as a visible app.
    val process = ActivityManager.RunningAppProcessInfo(app.packageName, 1, null).apply {
      importance = if (background) ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
      else ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
    shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
  }

  /** Delivers a push as Google Play services does, with the message data as extras. */
  private fun push(vararg data: Pair<String, String>) {
    // The receive action used for FCM messages, restricted to this package so only the app's
    // receivers get it.
    val intent = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
    data.forEach { (key, value) -> intent.putExtra(key, value) }
    app.sendBroadcast(intent)
    // Runs the receiver before the test looks at notifications.
    idleMainLooper()
  }

  private fun posted() = shadowOf(notificationManager).allNotifications

  private fun Notification.texts() =
    listOf(extras.getString(Notification.EXTRA_TITLE), extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())

  /**
   * Reads the action id from the Intent wrapped in the button's PendingIntent, which is how
   * buttons are told apart.
   */
  private fun Notification.Action.actionId() = shadowOf(actionIntent).savedIntent.getStringExtra(EXTRA_ACTION_ID)

  @Test
  fun medicineLogFromTheBackgroundPostsAnInteractiveNotificationWithReactions() {
    // A medicine_log push gets the three reaction buttons and a body built from patientName and
    // logTime.
    push("type" to "medicine_log", "recipientAccountId" to "account-1", "patientName" to "王媽媽", "logTime" to "08:30")

    val notification = posted().single()
    assertEquals("medicine_reminder_interactive", notification.channelId)
    assertEquals(listOf("用藥提醒", "王媽媽 已於 08:30 完成服藥 ✅"), notification.texts())
    assertEquals(listOf("❤️ 關心", "👍 收到", "🤗 抱抱"), notification.actions.map { it.title.toString() })
    assertEquals(listOf("MR_REACT_HEART", "MR_REACT_THUMBS_UP", "MR_REACT_CARE"), notification.actions.map { it.actionId() })
    val channel = notificationManager.getNotificationChannel("medicine_reminder_interactive")
    assertEquals(listOf("互動提醒", NotificationManager.IMPORTANCE_HIGH), listOf(channel.name, channel.importance))
  }

  @Test
  fun givenTitleAndBodyWinAndTheSameNotificationIdReplaces() {
    val base = arrayOf("type" to "medicine_reaction", "recipientAccountId" to "account-1", "notificationId" to "n-1")
    // Both pushes share notificationId n-1, so the second replaces the first and one notification
    // remains.
    push(*base)
    // A title and body given in the message override the defaults for the type.
    push(*base, "notificationTitle" to "小明", "notificationBody" to "給你一個讚")

    val notification = posted().single()
    assertEquals(listOf("小明", "給你一個讚"), notification.texts())
    assertTrue(notification.actions.isNullOrEmpty())
  }

  @Test
  fun careRemindersGetTheAckOrRemindButtonOfTheirReminderType() {
    // Appointment gets an acknowledge button and blood a remind button; a reminder with no
    // reminderType falls back to the refill acknowledgement.
    push("type" to "care_reminder", "recipientAccountId" to "account-1", "reminderType" to "appointment", "reminderId" to "r-1")
    push("type" to "care_moment_reminder", "recipientAccountId" to "account-1", "reminderType" to "blood", "reminderId" to "r-2")
    push("type" to "care_reminder", "recipientAccountId" to "account-1", "reminderId" to "r-3")

    // Each notification must have exactly one button; a set is compared so that posting order does
    // not matter.
    val buttons = posted().map { notification ->
      notification.actions.single().let { it.title.toString() to it.actionId() }
    }.toSet()
    assertEquals(
      setOf("我收到了" to "MR_ACK_APPOINTMENT", "提醒抽血" to "MR_REMIND_BLOOD", "我收到了" to "MR_ACK_REFILL"),
      buttons,
    )
  }

  @Test
  fun nothingIsPostedForAnUnsupportedTypeAForegroundAppOrAnotherRecipient() {
    // Covers four silent cases: an unsupported type, another account, a blank recipient, and the
    // right recipient while the app is in the foreground.
    push("type" to "chat_message", "recipientAccountId" to "account-1")
    push("type" to "medicine_log", "recipientAccountId" to "account-2")
    push("type" to "medicine_log", "recipientAccountId" to " ")
    inBackground(false)
    push("type" to "medicine_log", "recipientAccountId" to "account-1")

    assertTrue(posted().isEmpty())
  }

  @Test
  fun actionButtonCancelsTheNotificationAndStartsTheHeadlessTaskService() {
    // logDate reaches the service as an extra with the mr_notification_data_ prefix.
    push("type" to "medicine_log", "recipientAccountId" to "account-1", "logDate" to "2026/12/17")

    // Fires the first button, the heart reaction, as a tap would.
    posted().single().actions.first().actionIntent.send()
    idleMainLooper()

    assertTrue(posted().isEmpty())
    val service = shadowOf(app).nextStartedService
    assertEquals(NotificationActionHeadlessService::class.java.name, service.component?.className)
    assertEquals(listOf("MR_REACT_HEART", "2026/12/17"),
      listOf(service.getStringExtra(EXTRA_ACTION_ID), service.getStringExtra("mr_notification_data_logDate")))
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
  }

  @Test
  fun actionButtonForAnAccountNoLongerActiveOnlyCancels() {
    push("type" to "medicine_log", "recipientAccountId" to "account-1")
    // Switches the active account after posting, so the button now only cancels.
    module<NotificationActionBridgeModule>().markNotificationSessionActive("account-2")

    posted().single().actions.first().actionIntent.send()
    idleMainLooper()

    assertTrue(posted().isEmpty())
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun headlessServiceHandsTheActionTaskToJsAndNoneWithoutAnActionId() {
    // Only the first start carries an action id; the data extra reaches the task with its prefix
    // stripped.
    val withAction = Intent().putExtra(EXTRA_ACTION_ID, "MR_ACK_BLOOD").putExtra("mr_notification_data_reminderId", "r-9")
    Robolectric.buildService(NotificationActionHeadlessService::class.java, withAction).create().startCommand(0, 1)
    // Without an action id getTaskConfig gives no task and the service stops itself, so one task
    // reaches the context.
    Robolectric.buildService(NotificationActionHeadlessService::class.java, Intent()).create().startCommand(0, 2)

    val task = reactContext().startedTasks.single()
    assertEquals("MedicineReminderNotificationAction", task.taskKey)
    assertEquals(mapOf("actionId" to "MR_ACK_BLOOD", "data" to mapOf("reminderId" to "r-9")), task.data.toHashMap())
    // The JS task may run for 30_000 ms, that is 30 s.
    assertEquals(30_000L, task.timeout)
    assertTrue(task.isAllowedInForeground)
  }
}
