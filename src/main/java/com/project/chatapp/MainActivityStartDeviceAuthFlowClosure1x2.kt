package com.project.chatapp

import kotlinx.coroutines.CoroutineScope

internal class MainActivityStartDeviceAuthFlowClosure1x2(
    private val activity: MainActivity,
    private val browserUrl: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.openExternalUrl(browserUrl)
    }
}
