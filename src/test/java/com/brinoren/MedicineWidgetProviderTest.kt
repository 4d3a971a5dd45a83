/*
 * Checks the home-screen medicine widget end to end: state is written through
 * MedicineWidgetProvider.writeWidgetPreference, the widget is redrawn or tapped, and the drawn
 * texts, colours, tap intents and stored keys are read back. Each test starts signed in against a
 * local WidgetApiServer with one placed widget. A tap returns the broadcast it sent, and deliver()
 * waits until the provider has finished handling it. Tests whose outcome depends on the current
 * minute first wait past its last seconds.
 */
package com.brinoren

import android.content.Intent
import android.graphics.Color
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult
import widgetapi.WidgetApiServer

@RunWith(RobolectricTestRunner::class)
class MedicineWidgetProviderTest {
  /**
   * Each test instance gets a new server, which stopServer closes after the test.
   */
  private val server = WidgetApiServer()
  /**
   * The getter fetches the file on every access, in mode 0 (private); the tests read back here
   * what the provider stored.
   */
  private val preferences get() = app.getSharedPreferences("medicine_reminder_widget", 0)
  private var widgetId = 0

  @Before
  fun placeSignedInWidget() {
    // Signs in before the widget is placed, so its first drawing is not the sign-in prompt: the
    // token is issued by the server for the same user id, and the expiry is one hour (3_600_000
    // ms) ahead.
    write(
      "widget_api_base_url" to server.baseUrl,
      "apple_user_id" to "user-1",
      "widget_session_token" to server.issueToken("user-1"),
      "widget_session_expires_at" to utc(System.currentTimeMillis() + 3_600_000),
    )
    widgetId = placeWidget()
  }

  @After
  fun stopServer() = server.close()

  private fun write(vararg entries: Pair<String, String>) =
    entries.forEach { (key, value) -> MedicineWidgetProvider.writeWidgetPreference(app, key, value) }

  /**
   * Gives timestamps in the shape used for widget_action_started_at and the session expiry: UTC
   * with milliseconds and a literal Z.
   */
  private fun utc(timeMs: Long) =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
      .format(Date(timeMs))

  /**
   * Uses the default time zone, so a date formatted from now is the device's local today; y/M/d
   * gives no zero padding.
   */
  private fun format(pattern: String, timeMs: Long = System.currentTimeMillis()) =
    SimpleDateFormat(pattern, Locale.TAIWAN).format(Date(timeMs))

  private fun redraw() = MedicineWidgetProvider.updateAllWidgets(app)

  private fun title() = widgetText(widgetId, R.id.widget_title)

  /** Taps a view of the widget and gives what its PendingIntent sent: an activity or a broadcast. */
  private fun tap(viewId: Int = R.id.widget_action): Intent {
    // The count is taken first so that only broadcasts sent by this click are returned.
    val broadcastsBefore = shadowOf(app).broadcastIntents.size
    widgetView(widgetId, viewId).performClick()
    // An activity start wins; otherwise exactly one new broadcast must exist, or single() throws.
    return shadowOf(app).nextStartedActivity ?: shadowOf(app).broadcastIntents.drop(broadcastsBefore).single()
  }

  /** Delivers the tapped broadcast and waits until the widget has finished with it. */
  private fun deliver() {
    // Runs the queued broadcast so the provider receives it.
    idleMainLooper()
    val receiver = shadowOf(app).registeredReceivers.map { it.broadcastReceiver }
      .filterIsInstance<MedicineWidgetProvider>().single()
    // The future completes when the provider finishes its pending result; get waits at most 10
    // seconds and throws on timeout.
    Shadow.extract<ShadowBroadcastPendingResult>(shadowOf(receiver).originalPendingResult).future.get(10, TimeUnit.SECONDS)
    // Runs main-thread work posted while it finished, before the assertions read the widget.
    idleMainLooper()
  }

  private fun takeMedicine() {
    // The tapped view must be the take button; any other action fails here rather than later.
    assertEquals("app.jiaanxin.mobile.widget.TAKE_MEDICINE", tap().action)
    deliver()
  }

  /** Waits out the last seconds of a minute, so that taps in one test fall in the same minute. */
  private fun awaitMinuteStart() {
    // Example: at second 55 the sleep is (61 - 55) * 1000 = 6000 ms, which lands at second 1 of
    // the next minute; below 50 there is no wait.
    val secondOfMinute = (System.currentTimeMillis() / 1000) % 60
    if (secondOfMinute >= 50) Thread.sleep((61 - secondOfMinute) * 1000)
  }

  @Test
  fun eachStateDrawsItsTextsColoursAndTapIntentInPriorityOrder() {
    // Keeps the loop within one minute, since the duplicate and submitting rows are stamped with
    // the current time.
    awaitMinuteStart()
    val now = System.currentTimeMillis()
    val today = format("y/M/d")
    // primary means white text on the primary drawable, otherwise the secondary colour and
    // drawable; a null tap means the tap opens MainActivity.
    data class State(val prefs: Map<String, String>, val texts: List<String>, val primary: Boolean, val tap: String?)
    val secondaryText = Color.rgb(8, 80, 65)
    // Rows run from highest to lowest priority, and several also carry the keys of a lower state
    // to show it loses: a blank user id beats a fresh submitting tap, and submitting from 5 s ago
    // beats a dose recorded today.
    val states = listOf(
      State(mapOf("apple_user_id" to "", "widget_action_state" to "submitting", "widget_action_started_at" to utc(now)),
        listOf("請先登入帳號", "打開家安心 App", "登入後再回來使用小工具", "開啟 App"), false, null),
      State(mapOf("apple_user_id" to "", "widget_state" to "ready", "widget_session_token" to "",
          "widget_action_state" to "submitting", "widget_action_started_at" to utc(now)),
        listOf("請先開啟 App", "需要重新同步", "開啟家安心 App 後再回來使用", "開啟 App"), false, null),
      State(mapOf("widget_action_state" to "submitting", "widget_action_started_at" to utc(now - 5_000),
          "last_medicine_date" to today, "last_medicine_time" to "08:30"),
        listOf("送出中", "正在記錄", "正在幫你記錄，請稍等一下", "正在處理"), true, "app.jiaanxin.mobile.widget.REFRESH"),
      State(mapOf("widget_action_state" to "duplicate", "widget_action_started_at" to utc(now),
          "last_medicine_date" to today, "last_medicine_time" to "08:30"),
        listOf("剛剛已記錄", "這分鐘已完成", "不會重複通知家人", "回到按鈕"), false, "app.jiaanxin.mobile.widget.RESET_DISPLAY"),
      State(mapOf("last_medicine_date" to today, "last_medicine_time" to "08:30"),
        listOf("今天已服藥", "08:30", "最後服藥時間", "重新記錄"), false, "app.jiaanxin.mobile.widget.RESET_DISPLAY"),
      State(emptyMap(), listOf("今天尚未記錄服藥", "我吃藥了", "按下後立即通知家人", "我吃藥了"), true,
        "app.jiaanxin.mobile.widget.TAKE_MEDICINE"),
    )
    // Holds a snapshot of the signed-in keys from setup; it is replayed into each cleared file so
    // no row leaks into the next.
    val signedIn = preferences.all

    for (state in states) {
      preferences.edit().clear().apply()
      signedIn.forEach { (key, value) -> write(key to value.toString()) }
      // Written after the signed-in keys, so a row's blank user id or token overrides them.
      state.prefs.forEach { (key, value) -> write(key to value) }
      redraw()

      val views = listOf(R.id.widget_title, R.id.widget_value, R.id.widget_subtitle, R.id.widget_action)
      assertEquals(state.texts, views.map { widgetText(widgetId, it) })
      val action = widgetView(widgetId, R.id.widget_action) as TextView
      assertEquals(if (state.primary) Color.WHITE else secondaryText, action.currentTextColor)
      assertEquals(
        if (state.primary) R.drawable.medicine_widget_primary_button else R.drawable.medicine_widget_secondary_button,
        shadowOf(action.background).createdFromResId,
      )
      val sent = tap()
      // Maps an activity start to null, so null in the table means opening the app.
      assertEquals(state.tap, if (sent.component?.className == MainActivity::class.java.name) null else sent.action)
    }
    // The root view opens MainActivity even in the take-button state, where the action view
    // broadcasts.
    assertEquals(MainActivity::class.java.name, tap(R.id.widget_root).component?.className)
  }

  @Test
  fun takeTapLogsTheDoseNotifiesFamilyAndShowsTodaysTime() {
    // With two devices, the one family member gets two identical notifications, each the stored
    // date and time joined by a space.
    server.registerFamilyMember("user-1", "daughter", deviceCount = 2)
    val oldToken = preferences.getString("widget_session_token", null)

    takeMedicine()

    val date = preferences.getString("last_medicine_date", null)!!
    val time = preferences.getString("last_medicine_time", null)!!
    assertEquals(listOf("今天已服藥", time), listOf(title(), widgetText(widgetId, R.id.widget_value)))
    assertEquals(listOf("$date $time", "$date $time"), server.notificationsOf("daughter"))
    assertEquals("true", preferences.getString("last_medicine_notified_family", null))
    assertFalse(oldToken == preferences.getString("widget_session_token", null))
    // A finished request leaves the widget ready and removes the pending tap state.
    assertEquals("ready", preferences.getString("widget_state", null))
    assertNull(preferences.getString("widget_action_state", null))
  }

  @Test
  fun sameMinuteAgainShowsTheDuplicateStateAndNotifiesNobody() {
    server.registerFamilyMember("user-1", "son", deviceCount = 1)
    // Both takes must fall in one minute for the second to count as a duplicate.
    awaitMinuteStart()
    takeMedicine()
    // After the first take the button shows the recorded state; resetting brings the take button
    // back for the second take.
    assertEquals("app.jiaanxin.mobile.widget.RESET_DISPLAY", tap().action)
    deliver()

    takeMedicine()

    assertEquals("剛剛已記錄", title())
    assertEquals(1, server.notificationsOf("son").size)
  }

  @Test
  fun rejectedTokenIsBlankedAndTheWidgetAsksToResync() {
    // Writes a token the server never issued, plus an older recorded date that must survive the
    // failure.
    write("widget_session_token" to "not-issued", "last_medicine_date" to "2020/1/1")

    takeMedicine()

    assertEquals(listOf("請先開啟 App", "需要重新同步"), listOf(title(), widgetText(widgetId, R.id.widget_value)))
    // The rejected token is blanked, the same blank token that draws the resync prompt in the
    // state table.
    assertEquals("", preferences.getString("widget_session_token", null))
    assertEquals("needs_sync", preferences.getString("widget_state", null))
    assertEquals("2020/1/1", preferences.getString("last_medicine_date", null))
  }

  @Test
  fun serverFailureMarksFailedAndClearsThePendingState() {
    // An unknown path on the same server makes the request fail.
    write("widget_api_base_url" to "${server.baseUrl}/no-such-api")

    takeMedicine()

    assertEquals("failed", preferences.getString("widget_state", null))
    assertNull(preferences.getString("widget_action_state", null))
    assertEquals("今天尚未記錄服藥", title())
  }

  @Test
  fun tapStopsBeforeAnyRequestWithoutUserIdOrTokenOrWhileATapIsPending() {
    // Each case blocks one precondition: no user id, no token, or a tap still submitting.
    val cases = listOf(
      mapOf("apple_user_id" to "") to "請先登入帳號",
      mapOf("widget_session_token" to "") to "請先開啟 App",
      mapOf("widget_action_state" to "submitting", "widget_action_started_at" to utc(System.currentTimeMillis())) to "送出中",
    )
    val signedIn = preferences.all

    for ((prefs, shownTitle) in cases) {
      signedIn.forEach { (key, value) -> write(key to value.toString()) }
      // Drawn while signed in, so the tapped view is the take button that takeMedicine expects.
      redraw()
      // Written after drawing, so the provider must check these when it handles the tap rather
      // than rely on what was drawn.
      prefs.forEach { (key, value) -> write(key to value) }

      takeMedicine()

      assertEquals(shownTitle, title())
    }
    assertEquals(0, server.requestCount.get())
  }

  @Test
  fun submittingHoldsForTwentyFiveSecondsAndNeverFromTheFuture() {
    val now = System.currentTimeMillis()
    // 20 s ago is inside the 25 s hold; 26 s ago has expired; 60 s ahead is refused, so both later
    // rows fall back to the take button.
    for ((startedAt, shownTitle) in listOf(now - 20_000 to "送出中", now - 26_000 to "今天尚未記錄服藥", now + 60_000 to "今天尚未記錄服藥")) {
      write("widget_action_state" to "submitting", "widget_action_started_at" to utc(startedAt))
      redraw()
      assertEquals(shownTitle, title())
    }
    // A redraw of an expired or future submitting state also removes it from storage.
    assertNull(preferences.getString("widget_action_state", null))
  }

  @Test
  fun todaysDateInEachStoredShapeCountsAsRecordedToday() {
    val yesterday = System.currentTimeMillis() - 24 * 3_600_000
    // Today as unpadded y/M/d, as yyyy-MM-dd and as M/d/yyyy, then yesterday (86_400_000 ms back)
    // as the control.
    val shapes = listOf(format("y/M/d"), format("yyyy-MM-dd"), format("M/d/yyyy"), format("yyyy-MM-dd", yesterday))
    write("last_medicine_time" to "07:45")

    val titles = shapes.map { date ->
      write("last_medicine_date" to date)
      redraw()
      title()
    }

    assertEquals(listOf("今天已服藥", "今天已服藥", "今天已服藥", "今天尚未記錄服藥"), titles)
  }

  @Test
  fun resetReturnsToTheTakeButtonAndRefreshRedraws() {
    write("last_medicine_date" to format("y/M/d"), "last_medicine_time" to "08:30")
    redraw()
    assertEquals("今天已服藥", title())

    assertEquals("app.jiaanxin.mobile.widget.RESET_DISPLAY", tap().action)
    deliver()
    // After a reset the take button sits under a recorded-today title, which differs from the
    // title of a day with nothing recorded.
    assertEquals(listOf("今天已記錄服藥", "我吃藥了"), listOf(title(), widgetText(widgetId, R.id.widget_action)))

    write("widget_action_state" to "submitting", "widget_action_started_at" to utc(System.currentTimeMillis()))
    redraw()
    // Signs out after drawing, so only the redraw done while handling REFRESH can show the sign-in
    // prompt.
    write("apple_user_id" to "", "widget_state" to "")
    assertEquals("app.jiaanxin.mobile.widget.REFRESH", tap().action)
    deliver()
    assertEquals("請先登入帳號", title())
  }
}
