/*
 * Hides the activity's network banner when a network becomes available and shows it when one is
 * lost.
 */
package com.project.chatapp

import android.net.ConnectivityManager
import android.net.Network

internal class NetworkStateCallback(
    private val activity: MainActivity,
) : ConnectivityManager.NetworkCallback() {
    /**
     * Views may only be touched on the UI thread, so the change is posted through runOnUiThread.
     */
    override fun onAvailable(network: Network) {
        activity.runOnUiThread(MainActivityRunnable(activity, MainActivityRunnable.ACTION_HIDE_NETWORK_BANNER))
    }

    override fun onLost(network: Network) {
        activity.runOnUiThread(MainActivityRunnable(activity, MainActivityRunnable.ACTION_SHOW_NETWORK_BANNER))
    }
}
