/*
 * Sends back presses into the web view's history, unless the login overlay is showing or there is
 * no page to go back to.
 */
package com.project.chatapp

import android.view.View

import androidx.activity.OnBackPressedCallback

internal class BackPressHandler(
    private val activity: MainActivity,
) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (activity.loginOverlay.visibility != View.VISIBLE && activity.webView.canGoBack()) {
            activity.webView.goBack()
        } else {
            // Disabled first so the re-dispatched press skips this callback.
            isEnabled = false
            activity.onBackPressedDispatcher.onBackPressed()
        }
    }
}
