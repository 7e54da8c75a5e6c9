/*
 * Tests the device-code sign-in started from the login overlay's buttons. A click asks the site's
 * /auth/device/start for a code and shows it. It then opens an ACTION_VIEW intent to the chosen
 * provider with the device page as next and waits for the browser side to approve or deny.
 * Approval loads a consume URL with a grant into the web view. statuses records every login status
 * text so that passing states are seen, and browserUrl drains started intents until a browser view
 * appears.
 */
package com.project.chatapp

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import forumsite.ForumSite
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val forum = ForumSiteRule()
    private val site = ForumSiteRule.SITE

    /** Every text that loginStatus shows from now on. */
    private fun MainActivity.statuses(): List<String> {
        // The list fills in later as the text changes, so callers read it after waiting, not at
        // once.
        val seen = mutableListOf<String>()
        findViewById<TextView>(R.id.loginStatus).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { seen += s.toString() }
        })
        return seen
    }

    private fun MainActivity.browserUrl(): String {
        var url: String? = null
        waitUntil {
            // generateSequence stops at the first null, so intents other than ACTION_VIEW that
            // were queued before the browser one are consumed and skipped.
            url = generateSequence { shadowOf(this).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }?.dataString
            url != null
        }
        return url!!
    }

    private fun MainActivity.status() = findViewById<TextView>(R.id.loginStatus).text.toString()

    @Test
    fun eachButtonSignsInByDeviceCode() {
        // Steam and Yandex carry the device page as an encoded next parameter, while the
        // browser-code button opens the device page directly. Each expected URL ends where the
        // code shown in deviceCodeValue is appended.
        listOf(
            R.id.steamLoginButton to "$site/auth/login/steam?next=%2Fauth%2Fdevice%3Fcode%3D",
            R.id.yandexLoginButton to "$site/auth/yandex/start?next=%2Fauth%2Fdevice%3Fcode%3D",
            R.id.browserCodeLoginButton to "$site/auth/device?code=",
        ).forEach { (button, browserPrefix) ->
            val activity = launchActivity()
            val statuses = activity.statuses()
            activity.findViewById<View>(button).performClick()

            val url = activity.browserUrl()
            val code = activity.findViewById<TextView>(R.id.deviceCodeValue).text.toString()
            assertEquals(browserPrefix + code, url)
            assertTrue(statuses.contains(activity.getString(R.string.login_status_code_created)))

            // The user's browser: the sign-in service sends it on to the code page, or it is signed in already.
            val first = forum.browse(url, forum.signedInBrowser())
            // A 302 from the provider carries a site-relative Location, which is followed once
            // with the new session cookie to reach the code page.
            if (first.status == 302) assertEquals(200, forum.browse(site + first.location, first.cookie).status)

            waitUntil { shadowOf(activity.webView).lastLoadedUrl != null }
            // The grant must consist of word characters, and mobile_app=1 must be the last
            // parameter.
            assertTrue(Regex("^$site/auth/device/consume\\?grant=\\w+&mobile_app=1$").matches(shadowOf(activity.webView).lastLoadedUrl))
            assertEquals(activity.getString(R.string.login_status_success), activity.status())
            assertEquals(View.GONE, activity.loginOverlay.visibility)
        }
    }

    @Test
    fun deniedSignInLeavesAppSignedOutAndSecondClickStartsNothing() {
        val activity = launchActivity()
        val statuses = activity.statuses()
        val steam = activity.findViewById<View>(R.id.steamLoginButton)
        steam.performClick()
        // The second click during a running flow starts nothing, as the single /auth/device/start
        // request below shows.
        steam.performClick()

        val browser = forum.browse(activity.browserUrl())
        // Appending &deny=1 to the code page URL refuses the code from the browser.
        assertEquals(200, forum.browse("$site${browser.location}&deny=1", browser.cookie).status)
        // The flow shows "waiting" once while it polls and once more when it ends unapproved.
        waitUntil { statuses.count { it == activity.getString(R.string.login_status_waiting) } == 2 }
        assertEquals(1, forum.count("GET /auth/device/start"))
        // A denied flow loads nothing into the web view and leaves the overlay in place.
        assertNull(shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.loginOverlay.visibility)
        assertFalse(appPrefs().getBoolean(MainActivity.KEY_LOGIN_COMPLETED, false))
    }

    @Test
    fun failedBlankOrNonJsonStartAnswerShowsDefaultStatus() {
        forum.site.stop()
        val answers = AtomicInteger()
        val broken = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ForumSite.sslContext())
            createContext("/auth/device/start") { exchange ->
                val answer = answers.incrementAndGet()
                // Answer 1 is a 503, answer 2 a 200 with an empty device code and a blank user
                // code, and answer 3 a 200 with HTML. Each must end with the default status.
                val body = (if (answer == 3) "<html>busy</html>" else """{"device_code":"","user_code":" "}""").toByteArray()
                val status = if (answer == 1) 503 else 200
                exchange.sendResponseHeaders(status, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val activity = launchActivity()
            val button = activity.findViewById<View>(R.id.steamLoginButton)
            val default = activity.getString(R.string.login_status_default)
            for (answer in 1..3) {
                // A click counts once the previous flow has ended.
                waitUntil {
                    // Clicking repeats only until the server has counted this answer, so each
                    // answer comes from one flow.
                    if (answers.get() < answer) button.performClick()
                    answers.get() == answer && activity.status() == default
                }
            }
            // None of the broken answers opens a browser.
            assertNull(shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW })
        } finally {
            // Stopped with no delay inside finally, so port 443 is freed even when an assertion
            // fails.
            broken.stop(0)
        }
    }
}
