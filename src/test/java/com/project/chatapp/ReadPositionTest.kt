/*
 * Checks how MainActivity and PushTokenApiClient use per-topic and global read positions kept by
 * the forum site. signIn gets a bearer token through the site's Steam flow and saves it, so later
 * API calls are authorised. Positions are set through the client and notification intents are fed
 * to the activity; its loaded URL shows which anchor was picked. Pausing after a topic page sends
 * the position and a mark-read. The client's input checks and its 401 reauthentication are judged
 * by request counts on the site.
 */
package com.project.chatapp

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ReadPositionTest {
    @get:Rule val forum = ForumSiteRule()
    private val site = ForumSiteRule.SITE
    /**
     * The chat base with the mobile flags; the expected URLs below append topic and post ids to
     * it.
     */
    private val chat = "${MainActivity.DEFAULT_CHAT_BASE_URL}?desktop_shell=0&mobile_app=1"
    private val context = RuntimeEnvironment.getApplication()

    private fun signIn(): String = forum.tokenFor(forum.signedInBrowser()).also {
        // commit writes synchronously, so the token is stored before the next API call reads it.
        appPrefs().edit().putString(MainActivity.KEY_API_TOKEN, it).commit()
    }

    private fun openIntent(url: String, eventKey: String = "") = Intent(context, MainActivity::class.java)
        .putExtra(MainActivity.EXTRA_TARGET_URL, url)
        .putExtra(MainActivity.EXTRA_PUSH_EVENT_KEY, eventKey)

    @Test
    fun notificationOpensTopicAtSavedPositionOrFirstUnread() {
        signIn()
        assertTrue(PushTokenApiClient.setReadPosition(context, 7, 102).isSuccess)
        assertTrue(PushTokenApiClient.setGlobalReadPosition(context, 150).isSuccess)
        // The saved position 102 for topic 7 is used, so the chat opens at topic_id=7&post_id=102
        // and the event key is reported to the site as opened.
        val controller = Robolectric.buildActivity(MainActivity::class.java, openIntent("$site/forum/chat/window?topic_id=7", "evt-9")).setup()
        val webView = shadowOf(controller.get().webView)

        waitUntil { webView.lastLoadedUrl == "$chat&topic_id=7&post_id=102" && forum.site.openedEvents.isNotEmpty() }
        // Only the suffix of the site's opened-event entry is checked: a space, then the event
        // key.
        assertTrue(forum.site.openedEvents.single().endsWith(" evt-9"))

        controller.newIntent(openIntent("$site/forum/chat/window?topic_id=8"))
        // Topic 8 has no saved position, so the first unread post the site reports, 201, is used
        // with jump=first_unread.
        waitUntil { webView.lastLoadedUrl == "$chat&topic_id=8&post_id=201&jump=first_unread" }

        controller.newIntent(openIntent("$site/forum/chat/window?x=1"))
        // A chat window with no topic falls back to the global position set earlier, 150.
        waitUntil { webView.lastLoadedUrl == "${MainActivity.DEFAULT_CHAT_URL}&post_id=150" }

        val lookups = forum.count("GET /api/forum/chat/read-position")
        // A profile link is not a chat target: the URL stays the same and no further read-position
        // lookup is made.
        controller.newIntent(openIntent("$site/profile/1"))
        // A fixed sleep, then the main looper is idled, because when nothing should happen there
        // is no condition to wait for.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("${MainActivity.DEFAULT_CHAT_URL}&post_id=150", webView.lastLoadedUrl)
        assertEquals(lookups, forum.count("GET /api/forum/chat/read-position"))
    }

    @Test
    fun leavingTopicSavesPositionAndMarksRead() {
        signIn()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().webView.loadUrl("$chat&post_id=5")
        controller.pause()
        controller.get().webView.loadUrl("$chat&topic_id=7&post_id=101")
        // The second pause, taken on topic 7 at post 101, has to produce exactly one read-position
        // POST and one mark-read.
        controller.resume().pause()

        waitUntil { forum.count("POST /api/forum/chat/mark-read") == 1 }
        assertEquals(1, forum.count("POST /api/forum/chat/read-position"))
        assertEquals(101, PushTokenApiClient.getReadPosition(context, 7).anchorPostId)
        // After mark-read, the site reports the next post, 102, as the first unread in topic 7.
        assertEquals(102, PushTokenApiClient.getTopicStatus(context, 7).firstUnreadPostId)
    }

    @Test
    fun apiClientRoundTripsValidatesAndReauthenticates() {
        signIn()
        assertTrue(PushTokenApiClient.setGlobalReadPosition(context, 77).isSuccess)
        assertEquals(77, PushTokenApiClient.getGlobalReadPosition(context).anchorPostId)

        val requests = forum.site.requests.size
        // Zero or negative ids are rejected inside the client with a message and no request, as
        // the unchanged request count shows.
        assertEquals("invalid_topic_id", PushTokenApiClient.getReadPosition(context, 0).message)
        assertEquals("invalid_topic_id", PushTokenApiClient.getTopicStatus(context, -1).message)
        assertEquals("invalid_input", PushTokenApiClient.markRead(context, 7, 0, 101).message)
        assertEquals("invalid_input", PushTokenApiClient.setReadPosition(context, 7, 0).message)
        assertEquals("invalid_input", PushTokenApiClient.setGlobalReadPosition(context, 0).message)
        assertEquals(requests, forum.site.requests.size)

        val status = URL("$site/api/forum/chat/topics/7/status")
        appPrefs().edit().putString(MainActivity.KEY_API_TOKEN, "stale").commit()
        // With a stale token and no site cookie, sendWithReauth gets a 401 and cannot renew, so
        // only one request reaches the site.
        val refused = PushTokenApiClient.sendWithReauth(context, status, "GET", null)
        assertEquals(401, refused.statusCode)
        assertEquals(1, forum.count("GET /api/forum/chat/topics/7/status"))

        // With a session cookie in the WebView store, the retry path renews the token. The refused
        // try and the successful retry add two hits, making three in all, and the stale token is
        // replaced.
        android.webkit.CookieManager.getInstance().setCookie(site, forum.signedInBrowser())
        val retried = PushTokenApiClient.sendWithReauth(context, status, "GET", null)
        assertTrue(retried.isSuccess)
        assertEquals(3, forum.count("GET /api/forum/chat/topics/7/status"))
        assertFalse(appPrefs().getString(MainActivity.KEY_API_TOKEN, "") == "stale")
    }
}
