/*
 * Drives MainActivity's WebViewClient and activity callbacks directly under Robolectric, without
 * the forum site rule, to check routing and on-device reactions. Navigation URLs go through
 * shouldOverrideUrlLoading. The result is read back from the shadow web view's last loaded URL or
 * from the next ACTION_VIEW intent started. Logout, back press, network callbacks and load errors
 * are judged by their effect on views, preferences and cookies. The small extension helpers let
 * each test read as a run of navigations and checks.
 */
package com.project.chatapp

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class OnDeviceJobsTest {
    private val site = ForumSiteRule.SITE
    private val chat = MainActivity.DEFAULT_CHAT_URL

    private fun MainActivity.client(): WebViewClient = webView.webViewClient

    /**
     * Uses the deprecated String overload; a true result means the web view does not load the URL
     * itself.
     */
    @Suppress("DEPRECATION")
    private fun MainActivity.navigate(url: String): Boolean = client().shouldOverrideUrlLoading(webView, url)

    private fun MainActivity.loaded(): String? = shadowOf(webView).lastLoadedUrl

    /**
     * nextStartedActivity takes the queued intent off the queue, so each call consumes one; an
     * intent that is not ACTION_VIEW yields null.
     */
    private fun MainActivity.startedView(): Uri? =
        shadowOf(this).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.data

    @Test
    fun navigationKeepsChatInsideAndSendsTheRestOut() {
        val activity = launchActivity(MainActivity.KEY_LOGIN_COMPLETED to true)

        // An empty URL is still claimed by the client, so the web view does not load it.
        assertTrue(activity.navigate(""))

        // A site /login link is rewritten to /auth/login, keeps its query and is loaded inside the
        // web view.
        assertTrue(activity.navigate("$site/login?x=1"))
        assertEquals("$site/auth/login?x=1", activity.loaded())

        // Telegram links, Steam OpenID, foreign hosts and site pages outside the chat, such as a
        // profile, each go out as an ACTION_VIEW intent with the URL unchanged.
        listOf(
            "tg://resolve?domain=chat",
            "https://t.me/chat",
            "https://steamcommunity.com/openid/login?x=1",
            "https://other.example/page",
            "$site/profile/7",
        ).forEach { url ->
            assertTrue(activity.navigate(url))
            assertEquals(url, activity.startedView()?.toString())
        }

        // Forum topic and post links map onto the chat URL with the id as topic_id or post_id. For
        // example, /forum/post/34/ with its trailing slash becomes DEFAULT_CHAT_URL plus
        // &post_id=34.
        assertTrue(activity.navigate("$site/forum/topic/12"))
        assertEquals("$chat&topic_id=12", activity.loaded())
        assertTrue(activity.navigate("$site/forum/post/34/"))
        assertEquals("$chat&post_id=34", activity.loaded())

        // A chat-window URL with desktop_shell=1 is reloaded with that value turned to 0 in place
        // and mobile_app=1 appended after it.
        assertTrue(activity.navigate("$site/forum/chat/window?topic_id=5&desktop_shell=1"))
        assertEquals("$site/forum/chat/window?topic_id=5&desktop_shell=0&mobile_app=1", activity.loaded())
        // Once both flags are present, here with topic_id last, the client returns false so the
        // web view loads the URL itself, and no external view is started.
        assertFalse(activity.navigate("$site/forum/chat/window?desktop_shell=0&mobile_app=1&topic_id=5"))
        assertNull(activity.startedView())

        // Reaching /auth/login inside the chat brings back the native login overlay.
        assertTrue(activity.navigate("$site/auth/login"))
        assertLoginOverlayShown(activity)
    }

    @Test
    fun explicitLoginPageFinishingShowsOverlay() {
        val activity = launchActivity(MainActivity.KEY_LOGIN_COMPLETED to true)
        // A finished load of /app-login also brings the overlay back, even though the launch had
        // the login flag set.
        activity.client().onPageFinished(activity.webView, "$site/app-login")
        assertLoginOverlayShown(activity)
    }

    private fun assertLoginOverlayShown(activity: MainActivity) {
        assertEquals(View.VISIBLE, activity.loginOverlay.visibility)
        // With a default of true, this passes only if false is actually stored, not if the key is
        // merely absent.
        assertFalse(appPrefs().getBoolean(MainActivity.KEY_LOGIN_COMPLETED, true))
    }

    @Test
    fun logoutForgetsSessionAndShowsPrompt() {
        val activity = launchActivity(MainActivity.KEY_API_TOKEN to "tok", MainActivity.KEY_LOGIN_COMPLETED to true)
        // A site cookie is set beforehand so the test can show that logout clears WebView cookies
        // for the site too.
        CookieManager.getInstance().setCookie(site, "session=abc")

        activity.findViewById<View>(R.id.logoutButton).performClick()

        // Logout removes both keys outright instead of writing empty values.
        assertFalse(appPrefs().contains(MainActivity.KEY_API_TOKEN))
        assertFalse(appPrefs().contains(MainActivity.KEY_LOGIN_COMPLETED))
        assertTrue(CookieManager.getInstance().getCookie(site).isNullOrEmpty())
        assertEquals(View.VISIBLE, activity.loginOverlay.visibility)
        // After logout the web view is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.webView.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.logoutButton).visibility)
        assertEquals(
            activity.getString(R.string.login_status_prompt),
            activity.findViewById<TextView>(R.id.loginStatus).text.toString()
        )
    }

    @Test
    fun backGoesBackInChatAndLeavesFromOverlay() {
        val chatActivity = launchActivity(MainActivity.KEY_LOGIN_COMPLETED to true)
        // Two history entries give the web view a page to return to, so back press calls goBack
        // once and the activity stays open.
        shadowOf(chatActivity.webView).pushEntryToHistory(chat)
        shadowOf(chatActivity.webView).pushEntryToHistory("$chat&topic_id=3")
        chatActivity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(chatActivity.webView).goBackInvocations)
        assertFalse(chatActivity.isFinishing)

        val loginActivity = launchActivity()
        // With the login overlay shown, back press finishes the activity instead.
        loginActivity.onBackPressedDispatcher.onBackPressed()
        assertTrue(loginActivity.isFinishing)
    }

    @Test
    fun networkBannerFollowsInternetCapability() {
        val offline = launchActivity()
        // Robolectric's active network here lacks NET_CAPABILITY_INTERNET, so a fresh launch shows
        // the offline banner.
        assertEquals(View.VISIBLE, offline.networkStatusBanner.visibility)

        val manager = offline.getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetwork!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The capability is set before a second launch, which shows that the banner is set at
        // creation and not only by callbacks.
        shadowOf(manager).setNetworkCapabilities(network, capabilities)
        val online = launchActivity()
        assertEquals(View.GONE, online.networkStatusBanner.visibility)

        // Only NetworkStateCallback instances registered with the manager are driven. onLost and
        // onAvailable toggle the banner of the online activity.
        val callbacks = shadowOf(manager).networkCallbacks.filterIsInstance<NetworkStateCallback>()
        callbacks.forEach { it.onLost(network) }
        assertEquals(View.VISIBLE, online.networkStatusBanner.visibility)
        callbacks.forEach { it.onAvailable(network) }
        assertEquals(View.GONE, online.networkStatusBanner.visibility)
    }

    @Test
    fun mainFrameLoadErrorsShowPlaceholder() {
        val activity = launchActivity()
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }

        // A failure that is not for the main frame leaves the page alone, so no JavaScript is
        // evaluated.
        activity.client().onReceivedError(activity.webView, request(mainFrame = false), error)
        assertNull(shadowOf(activity.webView).lastEvaluatedJavascript)

        // A main-frame failure evaluates JavaScript that puts the placeholder text into the page.
        activity.client().onReceivedError(activity.webView, request(mainFrame = true), error)
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("Не удалось загрузить чат"))

        val other = launchActivity()
        // An HTTP error status on the main frame, here 502, gets the same placeholder. A separate
        // activity keeps the earlier evaluated script from satisfying this check.
        other.client().onReceivedHttpError(other.webView, request(mainFrame = true), WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null))
        assertTrue(shadowOf(other.webView).lastEvaluatedJavascript.contains("Не удалось загрузить чат"))
    }

    /**
     * A minimal request for the error callbacks; only isForMainFrame differs between calls.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(chat)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}
