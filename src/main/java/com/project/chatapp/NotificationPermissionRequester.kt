/*
 * Asks for the notification-posting permission on Android 13 and later, and only when it is not
 * yet granted.
 */
package com.project.chatapp

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

class NotificationPermissionRequester(activity: ComponentActivity) {
    /**
     * Registered at construction because result launchers must be registered before the activity
     * starts; the result is ignored.
     */
    val permissionLauncher: ActivityResultLauncher<String> = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    fun requestIfNeeded(activity: ComponentActivity) {
        // Below API 33 this permission needs no runtime request, so nothing is asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }
        val granted = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
