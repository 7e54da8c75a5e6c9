// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (needs Google Play services, absent here).
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

/** Issues one registration token per process, as FCM issues one per install. */
class FirebaseMessaging private constructor() {
    private val registrationToken = "fcm-" + UUID.randomUUID().toString().replace("-", "")

    val token: Task<String>
        get() = Tasks.forResult(registrationToken)

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}
