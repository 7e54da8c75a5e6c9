package com.project.chatapp

import kotlinx.coroutines.CoroutineScope

internal class MainActivityStartDeviceAuthFlowClosure1x1(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.updateLoginStatus(activity.getString(R.string.login_status_default))
    }
}
