package com.project.chatapp

import kotlinx.coroutines.CoroutineScope

internal class MainActivityForceAuthAndPushSyncIfNeededClosure1x1(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.syncCurrentFirebaseToken()
    }
}
