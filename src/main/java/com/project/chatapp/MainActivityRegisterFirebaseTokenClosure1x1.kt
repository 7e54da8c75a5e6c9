package com.project.chatapp

import kotlinx.coroutines.CoroutineScope

internal class MainActivityRegisterFirebaseTokenClosure1x1(
    private val activity: MainActivity,
    private val token: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.retryTokenSync(token = token, maxAttempts = 3)
    }
}
