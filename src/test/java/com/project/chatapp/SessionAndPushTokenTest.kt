/*
 * Tests how MainActivity and ChatFirebaseMessagingService keep the app's bearer token in step with
 * the forum site's browser session and register the push token with the site. Session cookies go
 * into the WebView CookieManager, and page-finished events and service callbacks are triggered
 * directly. Results are read from saved preferences, the site's device registry keyed by deviceId,
 * and per-endpoint request counts. Expected counts follow an order: a launch registers the push
 * token, a forced session sync follows, and each sync brings its own push-token registration.
 */
package com.project.chatapp

import android.os.Build
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.widget.TextView
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionAndPushTokenTest {
    @get:Rule val forum = ForumSiteRule()
    private val site = ForumSiteRule.SITE
    /**
     * The device id the registration is expected under, built from the Robolectric build's model
     * and id.
     */
    private val deviceId = "android-${Build.MODEL}-${Build.ID}"

    private fun savedToken() = appPrefs().getString(MainActivity.KEY_API_TOKEN, "").orEmpty()

    private fun device() = forum.site.devices[deviceId]

    @Test
    fun chatPageWithSiteSessionCompletesSignInAndRegistersPushToken() {
        val activity = launchActivity()
        // The launch's forced session sync and the push-token reauth both find no session yet.
        waitUntil { forum.count("GET /api/auth/session-token") == 2 }
        // Only now does the WebView share a site session, so the next chat page to finish can
        // complete sign-in.
        val cookie = forum.signedInBrowser()
        CookieManager.getInstance().setCookie(site, cookie)

        // A finished chat page triggers a session sync: the token is fetched with the cookie and
        // saved, the login flag is set, and the push token is registered.
        activity.webView.webViewClient.onPageFinished(activity.webView, "${MainActivity.DEFAULT_CHAT_URL}&topic_id=7")

        waitUntil { device() != null }
        assertTrue(savedToken().isNotBlank())
        assertTrue(appPrefs().getBoolean(MainActivity.KEY_LOGIN_COMPLETED, false))
        assertEquals(View.GONE, activity.loginOverlay.visibility)
        // The registered device belongs to the user whom the Steam flow signed in.
        assertTrue(device()!!.getString("user").startsWith("steam-user"))
    }

    @Test
    fun chatPageWithoutSessionShowsLoginAgain() {
        val activity = launchActivity(MainActivity.KEY_LOGIN_COMPLETED to true)
        // Counted first, so the wait below needs a sync made after this page finished.
        val requests = forum.count("GET /api/auth/session-token")
        activity.webView.webViewClient.onPageFinished(activity.webView, "${MainActivity.DEFAULT_CHAT_URL}&topic_id=7")

        waitUntil { forum.count("GET /api/auth/session-token") > requests && activity.loginOverlay.visibility == View.VISIBLE }
        assertFalse(appPrefs().getBoolean(MainActivity.KEY_LOGIN_COMPLETED, true))
        // A failed sync shows login_status_default, not the prompt text shown after logout.
        assertEquals(activity.getString(R.string.login_status_default), activity.findViewById<TextView>(R.id.loginStatus).text.toString())
    }

    @Test
    fun chatWindowWithoutTopicOrReadPositionStillSyncsSessionEveryTime() {
        val cookie = forum.signedInBrowser()
        CookieManager.getInstance().setCookie(site, cookie)
        val activity = launchActivity(MainActivity.KEY_API_TOKEN to forum.tokenFor(cookie))
        // With a valid token, the launch's own registration plus the forced sync's registration
        // make two.
        waitUntil { forum.count("POST /api/forum/push/device-tokens/register") == 2 }
        val syncs = forum.count("GET /api/auth/session-token")

        // Three loads find no anchor, the fourth is past the attempt limit: each still syncs session and push token.
        for (load in 1..4) {
            activity.webView.webViewClient.onPageFinished(activity.webView, MainActivity.DEFAULT_CHAT_URL)
            waitUntil { forum.count("GET /api/auth/session-token") == syncs + load }
        }
        // Each of the four loads adds one registration to the two from launch, six in all, while
        // read-position lookups stop at three.
        waitUntil { forum.count("POST /api/forum/push/device-tokens/register") == 6 }
        assertTrue(appPrefs().getBoolean(MainActivity.KEY_LOGIN_COMPLETED, false))
        assertEquals(3, forum.count("GET /api/forum/chat/read-position"))
        // No anchor was found, so the web view still holds the URL loaded at launch with the saved
        // token.
        assertEquals(MainActivity.APP_LOGIN_ALIAS_URL, shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun chatWindowWithoutTopicReloadsAtGlobalReadPosition() {
        val activity = launchActivity(MainActivity.KEY_API_TOKEN to forum.tokenFor(forum.signedInBrowser()))
        // A global position of 55, saved on the site before the page finishes, is used for a chat
        // without a topic.
        assertTrue(PushTokenApiClient.setGlobalReadPosition(activity, 55).isSuccess)

        activity.webView.webViewClient.onPageFinished(activity.webView, MainActivity.DEFAULT_CHAT_URL)

        waitUntil { shadowOf(activity.webView).lastLoadedUrl == "${MainActivity.DEFAULT_CHAT_URL}&post_id=55" }
    }

    @Test
    fun pushTokenIsRegisteredAtLaunchAndOnNewToken() {
        launchActivity(MainActivity.KEY_API_TOKEN to forum.tokenFor(forum.signedInBrowser()))
        waitUntil { device() != null }
        // The registration carries the Firebase token together with the app version and the JVM's
        // default locale tag and time-zone id.
        assertEquals(FirebaseMessaging.getInstance().token.result, device()!!.getString("token"))
        assertEquals("1.0.3", device()!!.getString("app_version"))
        assertEquals(Locale.getDefault().toLanguageTag(), device()!!.getString("locale"))
        assertEquals(TimeZone.getDefault().id, device()!!.getString("timezone"))

        // A rotated token from the service is sent again under the same device id and replaces the
        // stored one.
        Robolectric.buildService(ChatFirebaseMessagingService::class.java).create().get().onNewToken("rotated-token")
        waitUntil { device()!!.getString("token") == "rotated-token" }
    }

    @Test
    fun staleTokenIsRenewedFromSessionAndRegistrationRetried() {
        appPrefs().edit().putString(MainActivity.KEY_API_TOKEN, "stale").commit()
        CookieManager.getInstance().setCookie(site, forum.signedInBrowser())

        // The first registration with the stale token is refused; the token is renewed from the
        // site cookie and registration is retried, so there are two register calls.
        Robolectric.buildService(ChatFirebaseMessagingService::class.java).create().get().onNewToken("fresh-token")

        waitUntil { device() != null }
        assertEquals(2, forum.count("POST /api/forum/push/device-tokens/register"))
        assertNotEquals("stale", savedToken())
    }

    @Test
    fun resumeSyncsSessionAndPushTokenAtMostOnceIn15sAndCatchesUpFeed() {
        val cookie = forum.signedInBrowser()
        CookieManager.getInstance().setCookie(site, cookie)
        appPrefs().edit().putString(MainActivity.KEY_API_TOKEN, forum.tokenFor(cookie)).commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The launch's own push-token registration, then the forced session sync and its push-token sync.
        waitUntil { forum.count("POST /api/forum/push/device-tokens/register") == 2 }
        assertEquals(2, forum.count("GET /api/auth/session-token"))
        // Resume also evaluates the feed catch-up script in the page.
        assertTrue(shadowOf(controller.get().webView).lastEvaluatedJavascript.contains("__forumChatCatchUpFeed('android_resume')"))

        // A second resume right away falls inside the 15 s window: after waiting, neither the
        // session count nor the push-token count moves.
        controller.pause().resume()
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, forum.count("GET /api/auth/session-token"))
        assertEquals(2, forum.count("POST /api/forum/push/device-tokens/register"))
    }
}
