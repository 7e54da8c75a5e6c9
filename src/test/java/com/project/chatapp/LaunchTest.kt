/*
 * Checks what MainActivity shows right after launch in three starting states: nothing saved, a
 * saved API token, or only the login-completed flag. With nothing saved, the login overlay covers
 * the web view and the logout button is gone. Both notification channels exist and the
 * notification permission is requested. Either saved state hides the overlay instead and loads a
 * page into the web view. assertSignedInScreen holds the view checks shared by both signed-in
 * cases.
 */
package com.project.chatapp

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * Declared so that the forum site runs for each test while the activity starts.
     */
    @get:Rule val forum = ForumSiteRule()
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun firstLaunchShowsLoginOverlayCreatesChannelsAndAsksForNotifications() {
        val activity = launchActivity()
        assertEquals(View.VISIBLE, activity.loginOverlay.visibility)
        // Checked as not VISIBLE rather than against one value, because either INVISIBLE or GONE
        // hides the page here.
        assertTrue(activity.webView.visibility != View.VISIBLE)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.logoutButton).visibility)
        assertEquals(
            activity.getString(R.string.login_status_prompt),
            activity.findViewById<android.widget.TextView>(R.id.loginStatus).text.toString()
        )
        val manager = context.getSystemService(NotificationManager::class.java)
        // Both channel ids must exist after the first launch, whether or not any notification has
        // arrived yet.
        assertNotNull(manager.getNotificationChannel("project_gt_chat"))
        assertNotNull(manager.getNotificationChannel("project_gt_chat_important"))
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
    }

    @Test
    fun savedTokenOpensAppLoginWithBearerHeader() {
        val activity = launchActivity(MainActivity.KEY_API_TOKEN to "saved-token")
        val webView = shadowOf(activity.webView)
        // With a saved token, launch loads the app-login alias URL and passes the token as a
        // Bearer Authorization header with that load.
        assertEquals(MainActivity.APP_LOGIN_ALIAS_URL, webView.lastLoadedUrl)
        assertEquals("Bearer saved-token", webView.lastAdditionalHttpHeaders["Authorization"])
        assertSignedInScreen(activity)
    }

    @Test
    fun loginFlagAloneOpensDefaultChat() {
        val activity = launchActivity(MainActivity.KEY_LOGIN_COMPLETED to true)
        // Without a token, the login flag alone leads straight to DEFAULT_CHAT_URL.
        assertEquals(MainActivity.DEFAULT_CHAT_URL, shadowOf(activity.webView).lastLoadedUrl)
        assertSignedInScreen(activity)
    }

    private fun assertSignedInScreen(activity: MainActivity) {
        assertEquals(View.GONE, activity.loginOverlay.visibility)
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.logoutButton).visibility)
    }
}
