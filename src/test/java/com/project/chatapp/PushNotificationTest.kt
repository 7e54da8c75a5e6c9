/*
 * Feeds RemoteMessage objects straight into ChatFirebaseMessagingService.onMessageReceived and
 * inspects what the NotificationManager shadow recorded. post clears earlier notifications and
 * requires one under id 1000. It then returns the single notification without FLAG_GROUP_SUMMARY,
 * whose channel, priority, texts and content intent are checked. That content intent's saved
 * Intent carries the target URL and the push event key that MainActivity receives when the
 * notification is opened.
 */
package com.project.chatapp

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {
    private val service = Robolectric.buildService(ChatFirebaseMessagingService::class.java).create().get()
    private val manager = service.getSystemService(NotificationManager::class.java)
    private val site = "https://forum-site.example"

    /** Hands the push to the service and returns the message notification it posted. */
    private fun post(message: RemoteMessage): Notification {
        // Cleared first so that single() sees only this message's notification and the id-1000
        // check cannot pass on an earlier push.
        manager.cancelAll()
        service.onMessageReceived(message)
        assertNotNull(shadowOf(manager).getNotification(1000))
        return shadowOf(manager).allNotifications.single { it.flags and Notification.FLAG_GROUP_SUMMARY == 0 }
    }

    private fun Notification.target() = shadowOf(contentIntent).savedIntent.getStringExtra(MainActivity.EXTRA_TARGET_URL)

    @Test
    fun mentionPushOpensChatWindowWithMobileFlags() {
        val notification = post(
            RemoteMessage(
                mapOf(
                    "title" to "Упоминание",
                    "body" to "Вас упомянули",
                    "url" to "$site/forum/chat/window?topic_id=4",
                    "event_key" to "evt-1",
                    "notification_type" to "mention",
                ),
                RemoteMessage.Notification("другой", "другое")
            )
        )
        // The mention type selects the important channel with high priority. The data payload's
        // title and body are used over the notification part's texts.
        assertEquals("project_gt_chat_important", notification.channelId)
        @Suppress("DEPRECATION")
        assertEquals(Notification.PRIORITY_HIGH, notification.priority)
        assertEquals("Упоминание", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Вас упомянули", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        // The chat-window link has desktop_shell=0 and mobile_app=1 appended before it goes into
        // the intent.
        assertEquals("$site/forum/chat/window?topic_id=4&desktop_shell=0&mobile_app=1", notification.target())
        assertEquals("evt-1", intent.getStringExtra(MainActivity.EXTRA_PUSH_EVENT_KEY))
    }

    @Test
    fun plainPushFallsBackToNotificationPartAndKeepsSiteLink() {
        // With no data title or body, the notification part supplies them. A site topic link is
        // kept unchanged, and no type means the normal channel and default priority.
        val notification = post(RemoteMessage(mapOf("url" to "$site/forum/topic/9"), RemoteMessage.Notification("Тема", "Новый пост")))
        assertEquals("project_gt_chat", notification.channelId)
        @Suppress("DEPRECATION")
        assertEquals(Notification.PRIORITY_DEFAULT, notification.priority)
        assertEquals("Тема", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Новый пост", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("$site/forum/topic/9", notification.target())
    }

    @Test
    fun blankOrForeignLinkBecomesDefaultChatWithDefaultTexts() {
        val blank = post(RemoteMessage(emptyMap()))
        // An empty message still posts a notification, with built-in title and text.
        assertEquals("Project GT чат", blank.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Новое сообщение в чате", blank.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(MainActivity.DEFAULT_CHAT_URL, blank.target())
        // A link to a host other than the forum site is replaced by DEFAULT_CHAT_URL, the same as
        // a missing link.
        assertEquals(MainActivity.DEFAULT_CHAT_URL, post(RemoteMessage(mapOf("url" to "https://evil.example/x"))).target())
    }

    @Test
    fun olderNotificationKeepsItsOwnLinkAndEvent() {
        service.onMessageReceived(RemoteMessage(mapOf("url" to "$site/forum/topic/1", "event_key" to "evt-1")))
        // A short pause separates the two pushes. Both notifications are then expected to remain,
        // each with its own link and event key.
        Thread.sleep(5)
        service.onMessageReceived(RemoteMessage(mapOf("url" to "$site/forum/topic/2", "event_key" to "evt-2")))
        val opened = shadowOf(manager).allNotifications.filter { it.flags and Notification.FLAG_GROUP_SUMMARY == 0 }
            .map { shadowOf(it.contentIntent).savedIntent.run { getStringExtra(MainActivity.EXTRA_TARGET_URL) to getStringExtra(MainActivity.EXTRA_PUSH_EVENT_KEY) } }
        // Sorted by event key so that the order of the manager's list does not matter.
        assertEquals(listOf("$site/forum/topic/1" to "evt-1", "$site/forum/topic/2" to "evt-2"), opened.sortedBy { it.second })
    }
}
