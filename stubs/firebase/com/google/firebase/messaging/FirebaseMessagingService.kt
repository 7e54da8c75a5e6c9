// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (needs Google Play services, absent here).
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** The service that FCM hands messages and new tokens to. */
abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
