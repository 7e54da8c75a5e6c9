package com.project.chatapp

import android.view.View
import kotlinx.coroutines.CoroutineScope

internal class MainActivityStartDeviceAuthFlowClosure1x4(
    private val activity: MainActivity,
    private val consumeUrl: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.updateLoginStatus(activity.getString(R.string.login_status_success))
        activity.loginOverlay.visibility = View.GONE
        activity.webView.visibility = View.VISIBLE
        activity.webView.loadUrl(consumeUrl)
    }
}
