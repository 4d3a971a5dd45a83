/*
 * Drives a home-screen widget that logs a medicine dose with one tap and shows when the last dose
 * was logged. All state lives in one private SharedPreferences file. That file holds the identity
 * keys (user id, widget token and its expiry), the last logged date and time, and widget-only
 * keys: display mode, a pending-action marker with its start time, and a shared state with source,
 * reason and update time. Every redraw runs loadEntry, then buildWidgetContent, then RemoteViews,
 * and the action button's PendingIntent depends on the chosen state. Taps return as broadcasts to
 * onReceive. A take-medicine tap runs on a background thread under goAsync: it sets a pending
 * marker, POSTs the date and time to the widget API with a bearer token, stores the outcome in the
 * preferences, and redraws every instance.
 */
package com.brinoren

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.widget.RemoteViews
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Handles the system's widget updates plus three broadcast actions of its own. The work sits in
 * the companion object so that code holding only a Context can call updateAllWidgets and the
 * public read/write helpers.
 */
class MedicineWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // Every instance gets the same content, because the entry comes from the single shared
        // preferences file and not from per-widget data.
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class dispatches the standard widget broadcasts such as APPWIDGET_UPDATE to
        // onUpdate. The custom action strings are matched below.
        super.onReceive(context, intent)

        when (intent.action) {
            ACTION_TAKE_MEDICINE -> handleTakeMedicine(context)
            // Reset drops any submitting or duplicate marker and forces button mode. showTimeState
            // needs a mode other than "button", so the tap button returns even when a dose is
            // already logged today.
            ACTION_RESET_DISPLAY -> {
                clearWidgetPendingAction(context)
                getWidgetPreferences(context)
                    .edit()
                    .putString(KEY_WIDGET_DISPLAY_MODE, WIDGET_DISPLAY_MODE_BUTTON)
                    .apply()
                updateAllWidgets(context)
            }
            // Refresh only redraws. While a submit is pending, the button points here, so a tap
            // just re-checks whether the 25 s lock has lapsed.
            ACTION_REFRESH -> updateAllWidgets(context)
        }
    }

    private fun handleTakeMedicine(context: Context) {
        // The application context is taken because the worker thread outlives this receiver call.
        val appContext = context.applicationContext
        // goAsync keeps the broadcast alive after onReceive returns. finish() must run once the
        // work ends, so it sits in the finally block even if performTakeMedicine throws.
        val pendingResult = goAsync()
        Thread {
            try {
                performTakeMedicine(appContext)
            } finally {
                pendingResult.finish()
            }
        }.start()
    }

    companion object {
        private const val PREFS_NAME = "medicine_reminder_widget"
        private const val KEY_USER_ID = "apple_user_id"
        private const val KEY_LAST_MEDICINE_DATE = "last_medicine_date"
        private const val KEY_LAST_MEDICINE_TIME = "last_medicine_time"
        private const val KEY_LAST_MEDICINE_NOTIFIED_FAMILY = "last_medicine_notified_family"
        private const val KEY_WIDGET_TOKEN = "widget_session_token"
        private const val KEY_WIDGET_TOKEN_EXPIRES_AT = "widget_session_expires_at"
        /**
         * Holds "button" or "time". An unset value counts as "not button", so a dose logged today
         * shows the time screen.
         */
        private const val KEY_WIDGET_DISPLAY_MODE = "widget_display_mode"
        /**
         * Holds "submitting" or "duplicate", always paired with KEY_WIDGET_ACTION_STARTED_AT,
         * which is a UTC timestamp in formatWidgetTimestamp form.
         */
        private const val KEY_WIDGET_ACTION_STATE = "widget_action_state"
        private const val KEY_WIDGET_ACTION_STARTED_AT = "widget_action_started_at"
        /**
         * Holds one of the WIDGET_STATE_* values. When the user id is blank, loadEntry skips the
         * login screen only for ready, needs_sync and failed.
         */
        private const val KEY_WIDGET_STATE = "widget_state"
        private const val KEY_WIDGET_STATE_SOURCE = "widget_state_source"
        private const val KEY_WIDGET_STATE_REASON = "widget_state_reason"
        private const val KEY_WIDGET_STATE_UPDATED_AT = "widget_state_updated_at"
        /** Points the widget API elsewhere than API_BASE_URL, written like the other widget keys. */
        private const val KEY_WIDGET_API_BASE_URL = "widget_api_base_url"
        /**
         * These action strings are what buildWidgetBroadcastIntent puts on the PendingIntents and
         * what onReceive matches, so both sides must use the same constants.
         */
        private const val ACTION_TAKE_MEDICINE = "app.jiaanxin.mobile.widget.TAKE_MEDICINE"
        private const val ACTION_RESET_DISPLAY = "app.jiaanxin.mobile.widget.RESET_DISPLAY"
        private const val ACTION_REFRESH = "app.jiaanxin.mobile.widget.REFRESH"
        private const val WIDGET_DISPLAY_MODE_BUTTON = "button"
        private const val WIDGET_DISPLAY_MODE_TIME = "time"
        private const val WIDGET_ACTION_SUBMITTING = "submitting"
        private const val WIDGET_ACTION_DUPLICATE = "duplicate"
        private const val WIDGET_STATE_READY = "ready"
        private const val WIDGET_STATE_NOT_LOGGED_IN = "not_logged_in"
        private const val WIDGET_STATE_NEEDS_SYNC = "needs_sync"
        private const val WIDGET_STATE_FAILED = "failed"
        private const val WIDGET_STATE_REASON_IDENTITY_AVAILABLE = "identity_available"
        private const val WIDGET_STATE_REASON_TOKEN_REFRESHED = "token_refreshed"
        private const val WIDGET_STATE_REASON_TOKEN_MISSING = "token_missing"
        private const val WIDGET_STATE_REASON_ACTION_FAILED = "action_failed"
        private const val WIDGET_STATE_SOURCE_WIDGET_ACTION = "widget_action"
        /**
         * Lock window for a pending submit. loadEntry and hasFreshPendingWidgetAction both accept
         * elapsed values in 0..25000 ms inclusive.
         */
        private const val WIDGET_ACTION_LOCK_TIMEOUT_MS = 25_000L
        /**
         * Each PendingIntent is built with its own request code.
         */
        private const val REQUEST_CODE_TAKE = 52001
        private const val REQUEST_CODE_RESET = 52002
        private const val REQUEST_CODE_OPEN = 52003
        private const val REQUEST_CODE_REFRESH = 52004
        /**
         * Default base URL, used only when KEY_WIDGET_API_BASE_URL holds no value.
         */
        private const val API_BASE_URL = "https://widget-api.example"

        /**
         * Text color paired with the secondary button drawable. The primary drawable uses white
         * text.
         */
        private val COLOR_BUTTON_SECONDARY_TEXT = Color.rgb(8, 80, 65)
        private val COLOR_BUTTON_PRIMARY_TEXT = Color.WHITE

        /**
         * Public setter for any key in the widget file. apply() updates the in-memory map at once
         * and writes to disk later, so a redraw right after this call already sees the value.
         */
        fun writeWidgetPreference(context: Context, key: String, value: String) {
            getWidgetPreferences(context)
                .edit()
                .putString(key, value)
                .apply()
        }

        fun readWidgetPreference(context: Context, key: String): String? {
            return getWidgetPreferences(context).getString(key, null)
        }

        /**
         * Looks up every placed instance of this provider and redraws each one. If none are
         * placed, the id array is empty and nothing happens.
         */
        fun updateAllWidgets(context: Context) {
            val appContext = context.applicationContext
            val appWidgetManager = AppWidgetManager.getInstance(appContext)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(
                ComponentName(appContext, MedicineWidgetProvider::class.java),
            )
            for (appWidgetId in appWidgetIds) {
                updateWidget(appContext, appWidgetManager, appWidgetId)
            }
        }

        private fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
        ) {
            // loadEntry can also remove a stale pending marker as a side effect, so a redraw may
            // change the stored state.
            val entry = loadEntry(context)
            val views = RemoteViews(context.packageName, R.layout.medicine_widget)
            val display = buildWidgetContent(entry)

            views.setTextViewText(R.id.widget_title, display.title)
            views.setTextViewText(R.id.widget_value, display.value)
            views.setTextViewText(R.id.widget_subtitle, display.subtitle)
            views.setTextViewText(R.id.widget_action, display.actionLabel)
            views.setTextColor(R.id.widget_action, display.actionTextColor)
            // RemoteViews cannot take a drawable object, so the resource id is passed to
            // setBackgroundResource by name.
            views.setInt(R.id.widget_action, "setBackgroundResource", display.actionBackground)

            // The whole widget body opens the app. The action button gets its own handler from the
            // chosen content.
            views.setOnClickPendingIntent(R.id.widget_root, buildOpenAppIntent(context))
            // actionIntentBuilder is a function reference, so the PendingIntent is built here with
            // this context.
            views.setOnClickPendingIntent(R.id.widget_action, display.actionIntentBuilder(context))

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        private fun buildWidgetContent(entry: MedicineWidgetEntry): WidgetContent {
            // Branch order decides ties. Login comes first, then session refresh, submitting,
            // duplicate, the time view, and finally the tap button. For example, an expired token
            // during a pending submit shows the resync screen, not "submitting".
            return when {
                entry.requiresLogin -> WidgetContent(
                    title = "請先登入帳號",
                    value = "打開家安心 App",
                    subtitle = "登入後再回來使用小工具",
                    actionLabel = "開啟 App",
                    actionBackground = R.drawable.medicine_widget_secondary_button,
                    actionTextColor = COLOR_BUTTON_SECONDARY_TEXT,
                    actionIntentBuilder = ::buildOpenAppIntent,
                )

                entry.requiresSessionRefresh -> WidgetContent(
                    title = "請先開啟 App",
                    value = "需要重新同步",
                    subtitle = "開啟家安心 App 後再回來使用",
                    actionLabel = "開啟 App",
                    actionBackground = R.drawable.medicine_widget_secondary_button,
                    actionTextColor = COLOR_BUTTON_SECONDARY_TEXT,
                    actionIntentBuilder = ::buildOpenAppIntent,
                )

                // While submitting, the button only refreshes, so it cannot start a second post.
                // After 25 s, loadEntry no longer treats the marker as fresh and clears it.
                entry.isSubmitting -> WidgetContent(
                    title = "送出中",
                    value = "正在記錄",
                    subtitle = "正在幫你記錄，請稍等一下",
                    actionLabel = "正在處理",
                    actionBackground = R.drawable.medicine_widget_primary_button,
                    actionTextColor = COLOR_BUTTON_PRIMARY_TEXT,
                    actionIntentBuilder = ::buildRefreshIntent,
                )

                // Shown only during the same local clock minute as the stored start time. In a
                // later minute, loadEntry drops the marker and this branch stops matching.
                entry.isDuplicate -> WidgetContent(
                    title = "剛剛已記錄",
                    value = "這分鐘已完成",
                    subtitle = "不會重複通知家人",
                    actionLabel = "回到按鈕",
                    actionBackground = R.drawable.medicine_widget_secondary_button,
                    actionTextColor = COLOR_BUTTON_SECONDARY_TEXT,
                    actionIntentBuilder = ::buildResetIntent,
                )

                // Needs a dose logged today and a display mode other than "button". Reset switches
                // to button mode, which falls through to the tap button.
                entry.showTimeState -> WidgetContent(
                    title = "今天已服藥",
                    value = entry.lastMedicineTime,
                    subtitle = "最後服藥時間",
                    actionLabel = "重新記錄",
                    actionBackground = R.drawable.medicine_widget_secondary_button,
                    actionTextColor = COLOR_BUTTON_SECONDARY_TEXT,
                    actionIntentBuilder = ::buildResetIntent,
                )

                else -> WidgetContent(
                    title = if (entry.hasRecordedToday) "今天已記錄服藥" else "今天尚未記錄服藥",
                    value = "我吃藥了",
                    subtitle = if (entry.hasRecordedToday) "同分鐘不會重複通知" else "按下後立即通知家人",
                    actionLabel = "我吃藥了",
                    actionBackground = R.drawable.medicine_widget_primary_button,
                    actionTextColor = COLOR_BUTTON_PRIMARY_TEXT,
                    actionIntentBuilder = ::buildTakeMedicineIntent,
                )
            }
        }

        /**
         * Turns the stored strings into the flags that buildWidgetContent branches on. now
         * defaults to the current time, and every time comparison below uses that one instant.
         */
        private fun loadEntry(context: Context, now: Date = Date()): MedicineWidgetEntry {
            val preferences = getWidgetPreferences(context)
            // Identity values are trimmed, and missing keys read as "", so blank checks below
            // treat absent and whitespace-only alike.
            val userId = preferences.getString(KEY_USER_ID, "")?.trim().orEmpty()
            val widgetToken = preferences.getString(KEY_WIDGET_TOKEN, "")?.trim().orEmpty()
            val widgetTokenExpiresAt = preferences.getString(KEY_WIDGET_TOKEN_EXPIRES_AT, "")?.trim().orEmpty()
            val lastMedicineDate = preferences.getString(KEY_LAST_MEDICINE_DATE, "").orEmpty()
            val lastMedicineTime = preferences.getString(KEY_LAST_MEDICINE_TIME, "").orEmpty()
            val widgetDisplayMode = preferences.getString(KEY_WIDGET_DISPLAY_MODE, "").orEmpty()
            val widgetActionState = preferences.getString(KEY_WIDGET_ACTION_STATE, "").orEmpty()
            val widgetActionStartedAt = preferences.getString(KEY_WIDGET_ACTION_STARTED_AT, "").orEmpty()
            val widgetState = preferences.getString(KEY_WIDGET_STATE, "").orEmpty()
            // The start time is parsed as UTC. A missing or unparseable value gives null, which
            // makes both isSubmitting and isDuplicate false.
            val actionStartedAtMs = parseWidgetTimestamp(widgetActionStartedAt)
            val elapsedActionMs = actionStartedAtMs?.let { now.time - it }
            // Example: a marker started at 10:00:00.000 gives 20000 ms at 10:00:20, which is in
            // range, so the widget shows submitting. At 10:00:26 the value is 26000, out of range.
            // A negative elapsed value, from a clock set back, also fails the check.
            val isSubmitting =
                widgetActionState == WIDGET_ACTION_SUBMITTING &&
                    elapsedActionMs != null &&
                    elapsedActionMs in 0..WIDGET_ACTION_LOCK_TIMEOUT_MS
            // This uses calendar minutes in the default time zone, not elapsed time. A marker from
            // 10:05:59 is no longer a duplicate at 10:06:01, although only 2 s have passed.
            val isDuplicate =
                widgetActionState == WIDGET_ACTION_DUPLICATE &&
                    actionStartedAtMs != null &&
                    isSameMinute(now.time, actionStartedAtMs)

            // Any marker that is not currently active is removed here: an expired submit, a
            // duplicate from an earlier minute, or an unknown value. This keeps stale markers from
            // lingering.
            if (widgetActionState.isNotEmpty() && !isSubmitting && !isDuplicate) {
                clearWidgetPendingAction(context)
            }

            // Both sides go through normalizeWidgetDateKey, so a stored date with dashes or zero
            // padding still matches today's y/M/d string. A blank stored time counts as not
            // recorded.
            val hasRecordedToday = isSameWidgetDate(lastMedicineDate, formatWidgetDate(now)) && lastMedicineTime.isNotBlank()
            // A blank user id needs login unless a widget action already recorded ready,
            // needs_sync or failed. An empty state or not_logged_in shows the login screen.
            val requiresLogin =
                userId.isBlank() &&
                    widgetState != WIDGET_STATE_NEEDS_SYNC &&
                    widgetState != WIDGET_STATE_READY &&
                    widgetState != WIDGET_STATE_FAILED
            // The token is valid only if it is non-blank and its expiry parses to a time after
            // now. An expiry that cannot be parsed counts as expired.
            val hasValidWidgetToken =
                widgetToken.isNotBlank() &&
                    widgetTokenExpiresAt.let { expiresAt ->
                        val expiresAtMs = parseWidgetTimestamp(expiresAt)
                        expiresAtMs != null && expiresAtMs > now.time
                    }
            // Login outranks resync, so this flag is set only when login is not already required.
            val requiresSessionRefresh =
                !requiresLogin &&
                    !hasValidWidgetToken

            return MedicineWidgetEntry(
                lastMedicineTime = lastMedicineTime,
                hasRecordedToday = hasRecordedToday,
                showTimeState = hasRecordedToday && widgetDisplayMode != WIDGET_DISPLAY_MODE_BUTTON,
                isSubmitting = isSubmitting,
                isDuplicate = isDuplicate,
                requiresLogin = requiresLogin,
                requiresSessionRefresh = requiresSessionRefresh,
            )
        }

        /**
         * Runs on the goAsync worker thread. It checks identity, takes the pending lock, posts,
         * and stores the result. Every path ends in a redraw.
         */
        private fun performTakeMedicine(context: Context) {
            val preferences = getWidgetPreferences(context)
            val userId = preferences.getString(KEY_USER_ID, "")?.trim().orEmpty()
            val widgetToken = preferences.getString(KEY_WIDGET_TOKEN, "")?.trim().orEmpty()
            // No user id: the state becomes not_logged_in, which with a blank user id makes
            // loadEntry show the login screen. No pending marker is set.
            if (userId.isEmpty()) {
                setWidgetSharedState(context, WIDGET_STATE_NOT_LOGGED_IN, WIDGET_STATE_REASON_TOKEN_MISSING)
                updateAllWidgets(context)
                return
            }
            // A user id but no token: needs_sync leads loadEntry to the resync screen, because an
            // empty token is never valid.
            if (widgetToken.isEmpty()) {
                setWidgetSharedState(context, WIDGET_STATE_NEEDS_SYNC, WIDGET_STATE_REASON_TOKEN_MISSING)
                updateAllWidgets(context)
                return
            }
            // Date and time come from one instant, so the request body and the stored last-dose
            // values agree. The date is local y/M/d and the time is 24-hour HH:mm.
            val now = Date()
            val date = formatWidgetDate(now)
            val time = formatWidgetTime(now)
            // The pending state is written and drawn before the network call. That way the
            // "submitting" screen appears at once, and a second tap within 25 s stops at the check
            // instead of posting twice. Check and write share one lock, so two taps' threads
            // cannot both pass the check before either writes.
            synchronized(this) {
                if (hasFreshPendingWidgetAction(context)) {
                    updateAllWidgets(context)
                    return
                }
                setWidgetPendingAction(context, now)
            }
            updateAllWidgets(context)

            try {
                // A stored override URL wins over the default.
                val apiBaseUrl = preferences.getString(KEY_WIDGET_API_BASE_URL, null) ?: API_BASE_URL
                val result = postWidgetMedicineLog(apiBaseUrl, widgetToken, date, time)
                // One editor gathers every change from the success path, and the single apply()
                // below makes them visible together.
                val editor = preferences.edit()

                // The server reports this dose as already logged. The submitting marker is
                // replaced by a duplicate marker stamped with this tap, so the "already recorded"
                // screen stays for the rest of that minute.
                if (result.alreadyRecorded) {
                    editor
                        .putString(KEY_WIDGET_ACTION_STATE, WIDGET_ACTION_DUPLICATE)
                        .putString(KEY_WIDGET_ACTION_STARTED_AT, formatWidgetTimestamp(now))
                } else {
                    // A new record clears the marker and stores whether any family delivery
                    // succeeded, as "true" or "false".
                    editor
                        .remove(KEY_WIDGET_ACTION_STATE)
                        .remove(KEY_WIDGET_ACTION_STARTED_AT)
                        .putString(
                            KEY_LAST_MEDICINE_NOTIFIED_FAMILY,
                            result.notifiedFamily.toString(),
                        )
                }

                // The token is replaced only when the response carries both a token and an expiry.
                // Otherwise the current token stays.
                if (result.widgetToken.isNotBlank() && result.expiresAt.isNotBlank()) {
                    editor
                        .putString(KEY_WIDGET_TOKEN, result.widgetToken)
                        .putString(KEY_WIDGET_TOKEN_EXPIRES_AT, result.expiresAt)
                        .putString(
                            KEY_WIDGET_STATE_REASON,
                            WIDGET_STATE_REASON_TOKEN_REFRESHED,
                        )
                } else {
                    editor.putString(
                        KEY_WIDGET_STATE_REASON,
                        WIDGET_STATE_REASON_IDENTITY_AVAILABLE,
                    )
                }

                // Both branches get these writes. Even for a duplicate, the last date and time
                // move to this tap and the mode becomes time, but the duplicate screen outranks
                // the time screen until the minute passes.
                editor
                    .putString(KEY_WIDGET_STATE, WIDGET_STATE_READY)
                    .putString(
                        KEY_WIDGET_STATE_SOURCE,
                        WIDGET_STATE_SOURCE_WIDGET_ACTION,
                    )
                    .putString(KEY_WIDGET_STATE_UPDATED_AT, formatWidgetTimestamp(Date()))
                    .putString(KEY_LAST_MEDICINE_DATE, date)
                    .putString(KEY_LAST_MEDICINE_TIME, time)
                    .putString(KEY_WIDGET_DISPLAY_MODE, WIDGET_DISPLAY_MODE_TIME)
                    .apply()
            } catch (error: WidgetUnauthorizedException) {
                // A 401 or 403 blanks the token and its expiry, so the next loadEntry finds no
                // valid token and shows the resync screen. The user id is kept.
                preferences.edit()
                    .remove(KEY_WIDGET_ACTION_STATE)
                    .remove(KEY_WIDGET_ACTION_STARTED_AT)
                    .putString(KEY_WIDGET_TOKEN, "")
                    .putString(KEY_WIDGET_TOKEN_EXPIRES_AT, "")
                    .putString(KEY_WIDGET_STATE, WIDGET_STATE_NEEDS_SYNC)
                    .putString(
                        KEY_WIDGET_STATE_SOURCE,
                        WIDGET_STATE_SOURCE_WIDGET_ACTION,
                    )
                    .putString(
                        KEY_WIDGET_STATE_REASON,
                        WIDGET_STATE_REASON_ACTION_FAILED,
                    )
                    .putString(KEY_WIDGET_STATE_UPDATED_AT, formatWidgetTimestamp(Date()))
                    .apply()
            } catch (_: IOException) {
                // Covers network errors and the non-2xx statuses raised by postWidgetMedicineLog.
                // The failed state still counts as logged in, and clearing the marker brings the
                // tap button back for a retry.
                setWidgetSharedState(context, WIDGET_STATE_FAILED, WIDGET_STATE_REASON_ACTION_FAILED)
                clearWidgetPendingAction(context)
            } catch (_: RuntimeException) {
                setWidgetSharedState(context, WIDGET_STATE_FAILED, WIDGET_STATE_REASON_ACTION_FAILED)
                clearWidgetPendingAction(context)
            } finally {
                // Redraws after every outcome, including the catch paths that do not redraw
                // themselves.
                updateAllWidgets(context)
            }
        }

        private fun postWidgetMedicineLog(
            apiBaseUrl: String,
            widgetToken: String,
            date: String,
            time: String,
        ): WidgetLogMedicineResponse {
            // The base URL is joined to the path as written, so a base ending in "/" produces a
            // double slash.
            val connection = (URL("$apiBaseUrl/widget/log-medicine").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // Connect plus read stays under the 25 s lock, so the lock cannot lapse mid-request.
                connectTimeout = 10_000
                readTimeout = 10_000
                // doOutput lets the request carry a body. Reading responseCode below sends the
                // request and waits for the status.
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer $widgetToken")
            }

            val body = JSONObject()
                .put("date", date)
                .put("time", time)
                .toString()

            val statusCode: Int
            val responseText: String
            // disconnect() sits in finally so a failed write or read still releases the connection.
            try {
                connection.outputStream.use { outputStream ->
                    outputStream.write(body.toByteArray(Charsets.UTF_8))
                }

                statusCode = connection.responseCode
                // The body is read before disconnect() in the finally block runs.
                responseText = readConnectionBody(connection, statusCode)
            } finally {
                connection.disconnect()
            }

            // 401 and 403 get their own exception so the caller can drop the token instead of only
            // showing a failure.
            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                throw WidgetUnauthorizedException()
            }
            // Any other status outside 2xx, such as 500, becomes an IOException carrying the code.
            if (statusCode !in 200..299) {
                throw IOException("Widget log medicine failed: HTTP $statusCode")
            }

            // An empty body yields all defaults: not already recorded, no family notified, and no
            // new token.
            val payload = if (responseText.isNotBlank()) JSONObject(responseText) else JSONObject()
            return WidgetLogMedicineResponse(
                alreadyRecorded = payload.optBoolean("alreadyRecorded", false),
                notifiedFamily = didNotifyFamily(payload.optJSONArray("results")),
                widgetToken = payload.optString("widgetToken", ""),
                expiresAt = payload.optString("expiresAt", ""),
            )
        }

        /**
         * Success statuses read the input stream. Other statuses read the error stream, which
         * HttpURLConnection may return as null, giving "".
         */
        private fun readConnectionBody(connection: HttpURLConnection, statusCode: Int): String {
            val stream = if (statusCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }

            return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        }

        /**
         * Returns true if any result object has success true or a deliveredCount above 0.
         * Non-object entries are skipped. For example, [{success:false}, {deliveredCount:2}] gives
         * true, and a missing array gives false.
         */
        private fun didNotifyFamily(results: JSONArray?): Boolean {
            if (results == null) {
                return false
            }

            for (index in 0 until results.length()) {
                val item = results.optJSONObject(index) ?: continue
                if (item.optBoolean("success", false) || item.optInt("deliveredCount", 0) > 0) {
                    return true
                }
            }

            return false
        }

        /**
         * Same 0..25000 ms rule as isSubmitting in loadEntry. Only a submitting marker blocks a
         * new tap, so a duplicate marker lets a new post through.
         */
        private fun hasFreshPendingWidgetAction(context: Context, now: Date = Date()): Boolean {
            val preferences = getWidgetPreferences(context)
            val actionState = preferences.getString(KEY_WIDGET_ACTION_STATE, "").orEmpty()
            if (actionState != WIDGET_ACTION_SUBMITTING) {
                return false
            }

            val startedAtMs = parseWidgetTimestamp(
                preferences.getString(KEY_WIDGET_ACTION_STARTED_AT, "").orEmpty(),
            ) ?: return false
            val elapsedMs = now.time - startedAtMs
            return elapsedMs in 0..WIDGET_ACTION_LOCK_TIMEOUT_MS
        }

        /**
         * The start time is stored in UTC format so parseWidgetTimestamp can read it back.
         */
        private fun setWidgetPendingAction(context: Context, startedAt: Date) {
            getWidgetPreferences(context)
                .edit()
                .putString(KEY_WIDGET_ACTION_STATE, WIDGET_ACTION_SUBMITTING)
                .putString(KEY_WIDGET_ACTION_STARTED_AT, formatWidgetTimestamp(startedAt))
                .apply()
        }

        private fun clearWidgetPendingAction(context: Context) {
            getWidgetPreferences(context)
                .edit()
                .remove(KEY_WIDGET_ACTION_STATE)
                .remove(KEY_WIDGET_ACTION_STARTED_AT)
                .apply()
        }

        /**
         * Every shared-state write is stamped with the widget_action source and the current UTC
         * time, next to the given state and reason.
         */
        private fun setWidgetSharedState(context: Context, state: String, reason: String) {
            getWidgetPreferences(context)
                .edit()
                .putString(KEY_WIDGET_STATE, state)
                .putString(KEY_WIDGET_STATE_SOURCE, WIDGET_STATE_SOURCE_WIDGET_ACTION)
                .putString(KEY_WIDGET_STATE_REASON, reason)
                .putString(KEY_WIDGET_STATE_UPDATED_AT, formatWidgetTimestamp(Date()))
                .apply()
        }

        /**
         * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front rather than
         * stacking another copy. Both the body and the login and resync buttons use this one
         * request code.
         */
        private fun buildOpenAppIntent(context: Context): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }

            return PendingIntent.getActivity(
                context,
                REQUEST_CODE_OPEN,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or pendingIntentImmutableFlag(),
            )
        }

        private fun buildTakeMedicineIntent(context: Context): PendingIntent {
            return buildWidgetBroadcastIntent(context, ACTION_TAKE_MEDICINE, REQUEST_CODE_TAKE)
        }

        private fun buildResetIntent(context: Context): PendingIntent {
            return buildWidgetBroadcastIntent(context, ACTION_RESET_DISPLAY, REQUEST_CODE_RESET)
        }

        private fun buildRefreshIntent(context: Context): PendingIntent {
            return buildWidgetBroadcastIntent(context, ACTION_REFRESH, REQUEST_CODE_REFRESH)
        }

        /**
         * The intent names this provider explicitly, so the broadcast reaches its onReceive. The
         * action string is what onReceive switches on.
         */
        private fun buildWidgetBroadcastIntent(context: Context, action: String, requestCode: Int): PendingIntent {
            val intent = Intent(context, MedicineWidgetProvider::class.java).apply {
                this.action = action
            }

            return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or pendingIntentImmutableFlag(),
            )
        }

        private fun getWidgetPreferences(context: Context): SharedPreferences {
            // Always uses the application context, so every caller reads and writes the same
            // preference file.
            return context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }

        private fun formatWidgetDate(date: Date): String {
            // Uses the default time zone and no zero padding. Stored dates in other forms are
            // reconciled by normalizeWidgetDateKey.
            return SimpleDateFormat("y/M/d", Locale.TAIWAN).format(date)
        }

        private fun formatWidgetTime(date: Date): String {
            return SimpleDateFormat("HH:mm", Locale.TAIWAN).format(date)
        }

        /**
         * Builds a comparable key: dashes become slashes, parts become integers (dropping leading
         * zeros), and the result is year/month/day. A month/day/year string with a four-digit last
         * part is reordered to year first. Anything without exactly three numeric parts, or with
         * month or day out of range, is returned trimmed as is.
         */
        private fun normalizeWidgetDateKey(value: String): String {
            val trimmedValue = value.trim()
            val parts = trimmedValue.replace("-", "/").split("/")
            if (parts.size != 3) {
                return trimmedValue
            }

            val numbers = parts.map { it.trim().toIntOrNull() }
            if (numbers.any { it == null }) {
                return trimmedValue
            }

            var year = numbers[0] ?: return trimmedValue
            var month = numbers[1] ?: return trimmedValue
            var day = numbers[2] ?: return trimmedValue
            // A part "looks like a day" when it is not four characters long and is at most 31. The
            // reorder below runs only when the first part looks like a day and the last does not.
            val firstPartLooksLikeDay = parts[0].trim().length != 4 && year <= 31
            val lastPartLooksLikeDay = parts[2].trim().length != 4 && day <= 31

            // Month/day/year input: move the trailing year to the front.
            if (firstPartLooksLikeDay && !lastPartLooksLikeDay) {
                val firstValue = year
                year = day
                day = month
                month = firstValue
            }

            return if (month in 1..12 && day in 1..31) {
                "$year/$month/$day"
            } else {
                trimmedValue
            }
        }

        /**
         * Strings that cannot be normalized are compared as trimmed text.
         */
        private fun isSameWidgetDate(left: String, right: String): Boolean {
            return normalizeWidgetDateKey(left) == normalizeWidgetDateKey(right)
        }

        /**
         * Formats in UTC with milliseconds and a literal Z, the form that both pending markers and
         * state update times use.
         */
        private fun formatWidgetTimestamp(date: Date): String {
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            formatter.timeZone = TimeZone.getTimeZone("UTC")
            return formatter.format(date)
        }

        private fun parseWidgetTimestamp(value: String): Long? {
            if (value.isBlank()) {
                return null
            }

            // The millisecond form is tried first, then the form without milliseconds. The first
            // one that parses wins.
            val formats = listOf(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
            )

            for (format in formats) {
                // A parse failure in either format yields null, and the loop moves on to the next
                // format.
                val parsed = try {
                    val formatter = SimpleDateFormat(format, Locale.US)
                    formatter.timeZone = TimeZone.getTimeZone("UTC")
                    formatter.parse(value)?.time
                } catch (_: RuntimeException) {
                    null
                } catch (_: ParseException) {
                    null
                }
                if (parsed != null) {
                    return parsed
                }
            }

            return null
        }

        /**
         * Both instants are read in the default time zone. They match only when year, day of year,
         * hour and minute are all equal.
         */
        private fun isSameMinute(leftMs: Long, rightMs: Long): Boolean {
            val left = Calendar.getInstance().apply { timeInMillis = leftMs }
            val right = Calendar.getInstance().apply { timeInMillis = rightMs }
            return left.get(Calendar.YEAR) == right.get(Calendar.YEAR) &&
                left.get(Calendar.DAY_OF_YEAR) == right.get(Calendar.DAY_OF_YEAR) &&
                left.get(Calendar.HOUR_OF_DAY) == right.get(Calendar.HOUR_OF_DAY) &&
                left.get(Calendar.MINUTE) == right.get(Calendar.MINUTE)
        }

        /**
         * Both PendingIntent builders OR this into their flags, so a receiving app cannot fill in
         * or change the wrapped intent.
         */
        private fun pendingIntentImmutableFlag(): Int {
            return PendingIntent.FLAG_IMMUTABLE
        }
    }
}
