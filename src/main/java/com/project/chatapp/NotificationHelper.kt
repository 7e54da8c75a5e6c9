/*
 * Sets up chat notifications: one call registers the message and quick-reply channels on Android O
 * and later, and the other returns a preset group-summary builder on the message channel, so the
 * channels should exist before that notification is posted.
 */
package com.project.chatapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat

object NotificationHelper {
    /**
     * Returns the builder unbuilt so callers can add to it before build(); as group summary it
     * stands for every notification sharing this group key, and auto-cancel removes it when
     * tapped.
     */
    fun buildSummaryNotification(context: Context): NotificationCompat.Builder =
        NotificationCompat.Builder(context, MainActivity.NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setContentTitle("Project GT чат")
            .setContentText("Новые сообщения")
            .setGroup("project_gt_chat_group")
            .setGroupSummary(true)
            .setAutoCancel(true)

    fun createNotificationChannel(context: Context) {
        // Notification channels exist only from API 26, so older devices skip all setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val existingChannel = manager.getNotificationChannel(MainActivity.NOTIFICATION_CHANNEL_ID)
        // Creating only when absent lets this method run repeatedly without re-registering a
        // channel the system already holds.
        if (existingChannel == null) {
            val created = NotificationChannel(
                MainActivity.NOTIFICATION_CHANNEL_ID,
                "Сообщения Project GT",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Уведомления о новых постах и сообщениях"
                enableVibration(true)
            }
            manager.createNotificationChannel(created)
        }

        val existingReplyChannel = manager.getNotificationChannel(MainActivity.QUICK_REPLY_CHANNEL_ID)
        // Same check for the quick-reply channel, which is listed separately in system settings.
        if (existingReplyChannel == null) {
            val created = NotificationChannel(
                MainActivity.QUICK_REPLY_CHANNEL_ID,
                "Быстрый ответ",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Канал для быстрых ответов из уведомлений"
                enableVibration(true)
            }
            manager.createNotificationChannel(created)
        }
    }
}
