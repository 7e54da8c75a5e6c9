package com.project.chatapp

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's preferences, as MainActivity and PushTokenApiClient keep them. */
fun appPrefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)

/** Saves the given preference values, then starts MainActivity from the manifest. */
fun launchActivity(vararg saved: Pair<String, Any>): MainActivity {
    val prefs = appPrefs().edit()
    saved.forEach { (key, value) ->
        if (value is Boolean) prefs.putBoolean(key, value) else prefs.putString(key, value.toString())
    }
    // commit writes synchronously, so onCreate already sees these values.
    prefs.commit()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Runs the main looper until [done] holds, for background work that returns to it. */
fun waitUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Runs main-thread tasks posted by background work. Without it their results never appear.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // Checked after done(), so the last idle still counts. A timeout throws
        // IllegalStateException.
        check(System.currentTimeMillis() < deadline) { "timed out waiting" }
        Thread.sleep(20)
    }
}
