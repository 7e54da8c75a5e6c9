// Stand-in for Firebase Cloud Messaging's RemoteMessage (needs Google Play services, absent here).
package com.google.firebase.messaging

/** A push: its data map and, when sent with one, its notification part. */
class RemoteMessage(
    val data: Map<String, String>,
    val notification: Notification? = null,
) {
    class Notification(val title: String?, val body: String?)
}
