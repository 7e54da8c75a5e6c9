/*
 * Routes a WebView's page-finish, error and navigation callbacks to the owning MainActivity. When
 * a chat-base page finishes without a topic or post id, it first tries, on an IO coroutine, to
 * swap in an anchored URL. Once that bootstrap is settled, it syncs an API token from the session
 * and shows or hides the login overlay based on the result. The bootstrap state is an atomic flag
 * and counter held by the activity, so it lasts across page loads.
 */
package com.project.chatapp

import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatWebViewClient(val activity: MainActivity) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Runs on every finished page, before any branch below.
        view?.evaluateJavascript(
            "document.documentElement.style.overflowX='hidden';document.body.style.overflowX='hidden';",
            null
        )

        val currentUrl = url.orEmpty()
        val topicId = activity.extractTopicIdFromUrl(currentUrl)
        val postId = activity.extractPostIdFromUrl(currentUrl)
        if (!activity.hasAppliedAnchorBootstrap.get() &&
            currentUrl.startsWith(MainActivity.DEFAULT_CHAT_BASE_URL) &&
            topicId <= 0 &&
            postId <= 0
        ) {
            val attempts = activity.anchorBootstrapAttempts.get()
            if (attempts >= 3) {
                // Setting the flag before re-entering makes the nested call skip this branch, so
                // it cannot recurse again.
                activity.hasAppliedAnchorBootstrap.set(true)
                // Past the limit the page stays as it is and gets the session sync below.
                onPageFinished(view, url)
                return
            }
            // Counts before the async resolve: loads with counts 0, 1 and 2 each launch a resolve,
            // and the fourth load sees 3 and stops.
            activity.anchorBootstrapAttempts.incrementAndGet()

            // Static URL bootstrap only: no JS element scanning/clicking here.
            activity.lifecycleScope.launch(Dispatchers.IO) {
                // An unchanged string means no anchor was resolved.
                val anchored = activity.resolveAnchorFirstUrl(currentUrl)
                if (anchored != currentUrl) {
                    withContext(Dispatchers.Main) {
                        // Mark as applied before load so onPageFinished can't loop.
                        activity.hasAppliedAnchorBootstrap.set(true)
                        activity.webView.loadUrl(anchored)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        // No anchor: run the session sync for this page now, and try the anchor again on the next load.
                        activity.hasAppliedAnchorBootstrap.set(true)
                        // The nested call only launches the sync coroutine and returns, so
                        // resetting the flag right after it does not affect that sync.
                        onPageFinished(view, currentUrl)
                        activity.hasAppliedAnchorBootstrap.set(false)
                    }
                }
            }
            // Session sync for this load runs later, through the nested onPageFinished call or the
            // anchored page's own finish.
            return
        }

        // Because this branch returns, the cookie flush and explicit-login checks below only run
        // for URLs outside the chat base.
        if (currentUrl.startsWith(MainActivity.DEFAULT_CHAT_BASE_URL)) {
            activity.lifecycleScope.launch(Dispatchers.IO) {
                val syncResult = PushTokenApiClient.syncApiTokenFromSession(activity)
                withContext(Dispatchers.Main) {
                    activity.flushCookiesSafely()
                    // Firebase token sync runs only after a successful session sync and cookie
                    // flush.
                    if (syncResult.isSuccess) {
                        activity.markLoginCompleted(true)
                        activity.hideLoginOverlay()
                        activity.syncCurrentFirebaseToken()
                    } else {
                        Log.w(
                            "MainActivity",
                            "session token sync failed: status=${syncResult.statusCode} message=${syncResult.message}"
                        )
                        activity.markLoginCompleted(false)
                        activity.updateLoginStatus(activity.getString(R.string.login_status_default))
                        activity.showLoginOverlay(clearSession = false)
                    }
                }
            }
            return
        }

        if (currentUrl.contains("/auth/device/consume")) {
            activity.flushCookiesSafely()
        }

        if (activity.isExplicitLoginUrl(currentUrl)) {
            activity.markLoginCompleted(false)
            activity.showLoginOverlay(clearSession = false)
        }
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // Only main-frame failures show the error view; subresource errors are logged by nothing
        // and ignored.
        if (request?.isForMainFrame == true && error != null) {
            Log.w("MainActivity", "WebView error: ${error.errorCode} — ${error.description}")
            activity.runOnUiThread { activity.showWebLoadError() }
        }
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
        // errorResponse may be null, so the log can show a null status.
        if (request?.isForMainFrame == true) {
            Log.w("MainActivity", "WebView HTTP error: ${errorResponse?.statusCode}")
            activity.runOnUiThread { activity.showWebLoadError() }
        }
    }

    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // Older overload: a null URL becomes an empty string before it reaches the shared handler.
        return activity.handleUrlNavigation(view, url.orEmpty())
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        // Both overloads return whatever handleUrlNavigation decides, so the activity alone
        // controls which links stay in the WebView.
        return activity.handleUrlNavigation(view, request?.url?.toString().orEmpty())
    }
}
