package com.project.chatapp

import kotlinx.coroutines.CoroutineScope

internal class MainActivityOpenTargetUrlClosure1x1(
    private val activity: MainActivity,
    private val resolved: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.purgeWebViewShellCaches()
        activity.webView.loadUrl(resolved)
    }
}
