/*
 * Turns incoming Firebase push messages into chat notifications and reports refreshed push tokens.
 * onMessageReceived reads the title, body, link and event key from the data payload, falling back
 * to the notification payload and then to fixed text. It restricts the link through
 * sanitizePushTargetUrl and puts it into an intent that opens MainActivity. Each message is posted
 * under its own id, followed by a group summary. onNewToken passes a non-blank token to
 * PushTokenApiClient on AppScope.io, along with device, version, locale and time zone details.
 */
package com.project.chatapp

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch

class ChatFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        NotificationHelper.createNotificationChannel(this)

        val title = message.data["title"]
            ?: message.notification?.title
            ?: "Project GT чат"
        val body = message.data["body"]
            ?: message.notification?.body
            ?: "Новое сообщение в чате"
        val targetUrl = sanitizePushTargetUrl(
            (message.data["url"] ?: "").trim(),
        )
        val eventKey = message.data["event_key"].orEmpty()
        // Only the exact value "mention" selects the quick reply channel and high priority; a
        // missing or different type uses the default channel and priority.
        val isMentionNotification = message.data["notification_type"] == "mention"

        val channelId = if (isMentionNotification) {
            MainActivity.QUICK_REPLY_CHANNEL_ID
        } else {
            MainActivity.NOTIFICATION_CHANNEL_ID
        }

        val openIntent = Intent(this, MainActivity::class.java).apply {
            putExtra(MainActivity.EXTRA_TARGET_URL, targetUrl)
            putExtra(MainActivity.EXTRA_PUSH_EVENT_KEY, eventKey)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // The millisecond clock is truncated to Int and serves as both the notification id and the
        // PendingIntent request code.
        val notificationId = System.currentTimeMillis().toInt()

        // Each notification gets its own request code, so an older one keeps its own link and event key.
        val openPendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(if (isMentionNotification) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(openPendingIntent)
            .setGroup("project_gt_chat_group")
            .build()

        val managerCompat = NotificationManagerCompat.from(this)
        managerCompat.notify(notificationId, notification)
        // The summary always uses id 1000, so each message replaces the previous summary instead
        // of adding another.
        managerCompat.notify(1000, NotificationHelper.buildSummaryNotification(this).build())
    }

    // Accepts only links to the chat site; the chat window link always gets the mobile query flags.
    private fun sanitizePushTargetUrl(targetUrl: String): String {
        // A blank link or one outside the chat site falls back to the default chat URL.
        if (targetUrl.isBlank()) {
            return MainActivity.DEFAULT_CHAT_URL
        }

        if (!targetUrl.startsWith("https://forum-site.example/")) {
            return MainActivity.DEFAULT_CHAT_URL
        }

        val uri = Uri.parse(targetUrl)
        // Other pages on the site pass through unchanged; only the chat window gets its flags
        // enforced.
        if (uri.path != "/forum/chat/window") {
            return targetUrl
        }

        val desktopShell = uri.getQueryParameter("desktop_shell")
        val mobileApp = uri.getQueryParameter("mobile_app")
        // When both flags already have the required values, the link is returned exactly as
        // received.
        if (desktopShell == "0" && mobileApp == "1") {
            return targetUrl
        }

        // The link is rebuilt with every other parameter kept, repeated values included, and the
        // flags added last. For example, "?desktop_shell=1&room=5" becomes
        // "?room=5&desktop_shell=0&mobile_app=1".
        return uri.buildUpon()
            .clearQuery()
            .also { builder ->
                uri.queryParameterNames.filter { key ->
                    key != "desktop_shell" && key != "mobile_app"
                }.forEach { key ->
                    uri.getQueryParameters(key).forEach { value ->
                        builder.appendQueryParameter(key, value)
                    }
                }
            }
            .appendQueryParameter("desktop_shell", "0")
            .appendQueryParameter("mobile_app", "1")
            .build()
            .toString()
    }

    override fun onNewToken(token: String) {
        // Blank tokens are dropped without any sync.
        if (token.isBlank()) {
            return
        }

        // The package lookup and the sync run on AppScope.io, not on the calling thread, and
        // always report notifications as enabled.
        AppScope.io.launch {
            val deviceId = "android-${Build.MODEL}-${Build.ID}"
            val versionName = packageManager.getPackageInfo(packageName, 0).versionName ?: "unknown"
            PushTokenApiClient.syncToken(
                context = this@ChatFirebaseMessagingService,
                token = token,
                deviceId = deviceId,
                appVersion = versionName,
                locale = Locale.getDefault().toLanguageTag(),
                timezone = TimeZone.getDefault().id,
                notificationEnabled = true,
            )
        }
    }
}
