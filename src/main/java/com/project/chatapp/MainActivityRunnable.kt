/*
 * Wraps one of four MainActivity UI updates, picked by an integer code, as a Runnable that can be
 * passed to runOnUiThread.
 */
package com.project.chatapp

import android.view.View

internal class MainActivityRunnable(
    private val activity: MainActivity,
    private val action: Int,
) : Runnable {
    override fun run() {
        // Any code other than 0 to 2, not only 3, falls through to showing the web load error.
        when (action) {
            ACTION_HIDE_LOGIN -> activity.hideLoginOverlay()
            ACTION_SHOW_NETWORK_BANNER -> activity.networkStatusBanner.visibility = View.VISIBLE
            ACTION_HIDE_NETWORK_BANNER -> activity.networkStatusBanner.visibility = View.GONE
            else -> activity.showWebLoadError()
        }
    }

    companion object {
        const val ACTION_HIDE_LOGIN = 0
        const val ACTION_SHOW_NETWORK_BANNER = 1
        const val ACTION_HIDE_NETWORK_BANNER = 2
        const val ACTION_SHOW_WEB_ERROR = 3
    }
}
