/*
 * Turns an incoming broadcast that carries a Firebase message into a user-facing notification. The
 * message is dropped unless its type is one of five supported values, the app process is not in
 * the foreground, and the bridge module accepts the recipient. showInteractiveNotification takes
 * the title and body from the payload, or uses type-based defaults when they are missing. It
 * hashes stable payload fields into a notification id and attaches a tap intent that opens
 * MainActivity. For three of the types it adds buttons that broadcast to
 * NotificationActionBroadcastReceiver. Every intent carries that same id and the non-internal
 * payload entries as prefixed extras.
 */
package com.brinoren

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import com.google.firebase.messaging.RemoteMessage
import kotlin.math.absoluteValue

class MedicineReminderMessagingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without extras is ignored; the message's data map is read from the extras
        // bundle.
        val extras = intent.extras ?: return
        val message = RemoteMessage(extras)
        val data = message.data
        // A missing type becomes an empty string, which is not in SUPPORTED_TYPES, so the next
        // check returns.
        val type = data["type"]?.trim().orEmpty()

        if (type !in SUPPORTED_TYPES) return
        if (isAppInForeground(context)) return

        val recipientId = data["recipientAccountId"]
        // recipientId may be null; whether that is allowed is decided by the bridge module, and
        // false drops the message.
        if (!NotificationActionBridgeModule.canDisplayNotificationForRecipient(context, recipientId)) {
            return
        }

        showInteractiveNotification(context, data)
    }

    /**
     * Returns true only if this package's process is listed at IMPORTANCE_FOREGROUND; a missing
     * service or null process list yields false, so the notification is still posted.
     */
    private fun isAppInForeground(context: Context): Boolean {
        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        val packageName = context.packageName
        return activityManager.runningAppProcesses?.any { process ->
            process.processName == packageName &&
                process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        } == true
    }

    companion object {
        /**
         * The added term is always 0 to 9999, so open request codes fall in 42000–51999 and action
         * codes in 43000–52999.
         */
        private const val REQUEST_CODE_OPEN_BASE = 42000
        private const val REQUEST_CODE_ACTION_BASE = 43000
        /**
         * Only onReceive checks this set; a direct caller of showInteractiveNotification with
         * another type gets generic defaults and no buttons.
         */
        private val SUPPORTED_TYPES = setOf(
            "medicine_log",
            "medicine_reaction",
            "care_reminder",
            "care_reminder_ack",
            "care_moment_reminder"
        )
        /**
         * These entries only shape the notification and are left out of the copied extras; the
         * recipient id travels under its own extra instead.
         */
        private val INTERNAL_DATA_KEYS = setOf(
            "notificationTitle",
            "notificationBody",
            "androidChannelId",
            "recipientAccountId",
        )

        /**
         * Public and callable without onReceive's type, foreground and recipient filtering.
         */
        fun showInteractiveNotification(context: Context, data: Map<String, String>) {
            val notificationManager =
                context.getSystemService(NotificationManager::class.java) ?: return
            val channelId = context.getString(R.string.interactive_notification_channel_id)

            // On Android O and later a notification posted to a channel that does not exist is not
            // shown, so the channel is ensured first.
            ensureInteractiveChannel(context, notificationManager, channelId)

            val type = data["type"]?.trim().orEmpty()
            // Blank counts as missing, e.g. a "care_reminder" with an empty notificationTitle gets
            // that type's default title.
            val title = data["notificationTitle"].takeUnless { it.isNullOrBlank() }
                ?: defaultTitleForType(type)
            val body = data["notificationBody"].takeUnless { it.isNullOrBlank() }
                ?: defaultBodyForData(type, data)
            // The same payload always yields the same id, so a repeated message replaces the
            // earlier notification instead of adding one.
            val notificationId = buildNotificationId(data)
            val contentIntent = buildOpenIntent(context, data, notificationId)

            // Before O there is no channel, so priority and defaults set below govern alerting;
            // from O on the channel's importance does.
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(context, channelId)
            } else {
                Notification.Builder(context)
            }
            builder
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL)

            // Buttons are added in list order; "medicine_reaction" and "care_reminder_ack" get
            // none.
            buildActionsForData(
                context = context,
                data = data,
                notificationId = notificationId,
            ).forEach(builder::addAction)

            notificationManager.notify(notificationId, builder.build())
        }

        private fun ensureInteractiveChannel(
            context: Context,
            notificationManager: NotificationManager,
            channelId: String,
        ) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

            // An existing channel is left untouched, so edits to the settings below do not reach a
            // channel already created with this id.
            if (notificationManager.getNotificationChannel(channelId) != null) return

            val channel = NotificationChannel(
                channelId,
                context.getString(R.string.interactive_notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = context.getString(R.string.interactive_notification_channel_description)
                enableLights(true)
                lightColor = Color.rgb(29, 158, 117)
                enableVibration(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }

            notificationManager.createNotificationChannel(channel)
        }

        private fun buildOpenIntent(
            context: Context,
            data: Map<String, String>,
            notificationId: Int,
        ): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                // The notification id in the action keeps intents of different notifications from
                // comparing equal, so FLAG_UPDATE_CURRENT only replaces extras of the same
                // notification.
                action = "app.jiaanxin.mobile.NOTIFICATION_OPEN.$notificationId"
                // If MainActivity is already running, activities above it are cleared and it
                // receives this intent instead of a new instance starting.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(NotificationActionBridgeModule.EXTRA_NOTIFICATION_ID, notificationId)
                putExtra(
                    NotificationActionBridgeModule.EXTRA_RECIPIENT_ACCOUNT_ID,
                    data["recipientAccountId"].orEmpty(),
                )
                putRemoteDataExtras(this, data)
            }

            // Example: id -123456 gives -3456 after %, 3456 after absoluteValue, so request code
            // 45456.
            return PendingIntent.getActivity(
                context,
                REQUEST_CODE_OPEN_BASE + (notificationId % 10000).absoluteValue,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or pendingIntentImmutableFlag(),
            )
        }

        private fun buildActionsForData(
            context: Context,
            data: Map<String, String>,
            notificationId: Int,
        ): List<Notification.Action> {
            // Offsets 1 to 5 give each button its own request code within one notification.
            return when (data["type"]?.trim()) {
                "medicine_log" -> listOf(
                    buildAction(context, notificationId, data, "MR_REACT_HEART", "❤️ 關心", 1),
                    buildAction(context, notificationId, data, "MR_REACT_THUMBS_UP", "👍 收到", 2),
                    buildAction(context, notificationId, data, "MR_REACT_CARE", "🤗 抱抱", 3),
                )
                "care_reminder" -> listOf(
                    buildAction(
                        context,
                        notificationId,
                        data,
                        ackActionIdForReminderType(data["reminderType"]),
                        "我收到了",
                        4,
                    )
                )
                "care_moment_reminder" -> listOf(
                    buildAction(
                        context,
                        notificationId,
                        data,
                        remindActionIdForReminderType(data["reminderType"]),
                        remindActionTitleForReminderType(data["reminderType"]),
                        5,
                    )
                )
                else -> emptyList()
            }
        }

        private fun buildAction(
            context: Context,
            notificationId: Int,
            data: Map<String, String>,
            actionId: String,
            title: String,
            requestOffset: Int,
        ): Notification.Action {
            val intent = Intent(context, NotificationActionBroadcastReceiver::class.java).apply {
                // Combining action id and notification id makes each button's intent distinct even
                // if request codes collide.
                action = "app.jiaanxin.mobile.NOTIFICATION_ACTION.$actionId.$notificationId"
                putExtra(NotificationActionBridgeModule.EXTRA_NOTIFICATION_ID, notificationId)
                putExtra(
                    NotificationActionBridgeModule.EXTRA_RECIPIENT_ACCOUNT_ID,
                    data["recipientAccountId"].orEmpty(),
                )
                putExtra(NotificationActionBridgeModule.EXTRA_ACTION_ID, actionId)
                putRemoteDataExtras(this, data)
            }

            val pendingIntent = PendingIntent.getBroadcast(
                context,
                REQUEST_CODE_ACTION_BASE + ((notificationId + requestOffset) % 10000).absoluteValue,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or pendingIntentImmutableFlag(),
            )

            return Notification.Action.Builder(
                R.mipmap.ic_launcher,
                title,
                pendingIntent,
            ).build()
        }

        /**
         * Every other key, including type and notificationId, is copied as a string extra named
         * with the bridge prefix followed by the key.
         */
        private fun putRemoteDataExtras(intent: Intent, data: Map<String, String>) {
            data.forEach { (key, value) ->
                if (key in INTERNAL_DATA_KEYS) return@forEach
                intent.putExtra("${NotificationActionBridgeModule.EXTRA_DATA_PREFIX}$key", value)
            }
        }

        /**
         * Any other reminderType, null included, maps to the refill variant; the two helpers below
         * and reminderLabelForType follow the same rule.
         */
        private fun ackActionIdForReminderType(reminderType: String?): String = when (reminderType) {
            "appointment" -> "MR_ACK_APPOINTMENT"
            "blood" -> "MR_ACK_BLOOD"
            else -> "MR_ACK_REFILL"
        }

        private fun remindActionIdForReminderType(reminderType: String?): String = when (reminderType) {
            "appointment" -> "MR_REMIND_APPOINTMENT"
            "blood" -> "MR_REMIND_BLOOD"
            else -> "MR_REMIND_REFILL"
        }

        private fun remindActionTitleForReminderType(reminderType: String?): String = when (reminderType) {
            "appointment" -> "提醒回診"
            "blood" -> "提醒抽血"
            else -> "提醒領藥"
        }

        /**
         * Priority is notificationId, then reminderId, then a joined fallback in which missing
         * fields appear as "null", e.g. only type "medicine_log" gives
         * "medicine_log|null|null|null|null|null". The hash may be negative, which the
         * request-code math absorbs.
         */
        private fun buildNotificationId(data: Map<String, String>): Int {
            val stableId = data["notificationId"]
                ?: data["reminderId"]
                ?: listOf(
                    data["type"],
                    data["patientId"],
                    data["familyId"],
                    data["logDate"],
                    data["logTime"],
                    data["time"],
                ).joinToString("|")
            return stableId.hashCode()
        }

        /**
         * Unknown types, including empty, fall back to a generic title.
         */
        private fun defaultTitleForType(type: String): String {
            return when (type) {
                "medicine_log" -> "用藥提醒"
                "medicine_reaction" -> "家人回應"
                "care_reminder" -> "家人提醒"
                "care_reminder_ack" -> "已收到提醒"
                "care_moment_reminder" -> "醫療行程提醒"
                else -> "家安心提醒"
            }
        }

        private fun defaultBodyForData(type: String, data: Map<String, String>): String {
            return when (type) {
                "medicine_log" -> {
                    val patientName = data["patientName"].takeUnless { it.isNullOrBlank() } ?: "服藥者"
                    // logTime falls back to time and then to empty, and empty picks the wording
                    // without a time.
                    val logTime = data["logTime"].takeUnless { it.isNullOrBlank() } ?: data["time"].orEmpty()
                    if (logTime.isNotBlank()) "$patientName 已於 $logTime 完成服藥 ✅" else "$patientName 已完成服藥 ✅"
                }
                "medicine_reaction" -> {
                    val familyName = data["familyName"].takeUnless { it.isNullOrBlank() } ?: "家人"
                    val emoji = data["emoji"].takeUnless { it.isNullOrBlank() } ?: "❤️"
                    "$familyName 回應了 $emoji"
                }
                "care_reminder" -> {
                    val familyName = data["familyName"].takeUnless { it.isNullOrBlank() } ?: "家人"
                    // A present label gets a trailing space so it separates from the reminder
                    // label; an absent one adds nothing.
                    val contextLabel = data["contextLabel"].takeUnless { it.isNullOrBlank() }?.let { "$it " }.orEmpty()
                    "$familyName 提醒你記得處理$contextLabel${reminderLabelForType(data["reminderType"])}"
                }
                "care_reminder_ack" -> {
                    val patientName = data["patientName"].takeUnless { it.isNullOrBlank() } ?: "對方"
                    val contextLabel = data["contextLabel"].takeUnless { it.isNullOrBlank() }?.let { "$it " }.orEmpty()
                    "$patientName 已收到$contextLabel${reminderLabelForType(data["reminderType"])}"
                }
                "care_moment_reminder" -> {
                    val patientName = data["patientName"].takeUnless { it.isNullOrBlank() } ?: "家人"
                    val targetTime = data["targetTime"].takeUnless { it.isNullOrBlank() } ?: data["time"].orEmpty()
                    // All three labels share the same two-character ending, which is removed so
                    // only the activity name sits inside the quotes.
                    val actionLabel = reminderLabelForType(data["reminderType"]).removeSuffix("提醒")
                    if (targetTime.isNotBlank()) {
                        "$patientName 明天 $targetTime 有「$actionLabel」行程"
                    } else {
                        "$patientName 明天有「$actionLabel」行程"
                    }
                }
                else -> "你有一則新通知"
            }
        }

        private fun reminderLabelForType(reminderType: String?): String = when (reminderType) {
            "appointment" -> "回診提醒"
            "blood" -> "抽血提醒"
            else -> "領藥提醒"
        }

        /**
         * Every PendingIntent here uses this flag, so its intent stays as built and a sender
         * cannot fill in extras.
         */
        private fun pendingIntentImmutableFlag(): Int = PendingIntent.FLAG_IMMUTABLE
    }
}
