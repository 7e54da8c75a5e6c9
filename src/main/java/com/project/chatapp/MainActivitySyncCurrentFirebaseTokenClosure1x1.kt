package com.project.chatapp

import android.os.Build

import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope

internal class MainActivitySyncCurrentFirebaseTokenClosure1x1(
    private val activity: MainActivity,
    private val safeToken: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        PushTokenApiClient.syncToken(
            activity,
            safeToken,
            "android-${Build.MODEL}-${Build.ID}",
            activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: "unknown",
            Locale.getDefault().toLanguageTag(),
            TimeZone.getDefault().id,
            true
        )
    }
}
