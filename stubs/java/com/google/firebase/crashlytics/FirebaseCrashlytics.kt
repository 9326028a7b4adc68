// Stand-in for Firebase Crashlytics (FirebaseCrashlytics): the members the app calls, getInstance(),
// setCustomKey(String, String/Boolean), log(String) and recordException(Throwable). There is no
// Crashlytics backend here: breadcrumbs and non-fatal reports, with the custom keys set so far, go
// to Logcat.
package com.google.firebase.crashlytics

import android.util.Log
import java.util.concurrent.ConcurrentHashMap

class FirebaseCrashlytics private constructor() {

    private val customKeys = ConcurrentHashMap<String, String>()

    /**
     * No limit here; real Crashlytics keeps at most 64 custom keys.
     */
    fun setCustomKey(key: String, value: String) {
        customKeys[key] = value
    }

    fun setCustomKey(key: String, value: Boolean) {
        customKeys[key] = value.toString()
    }

    fun log(message: String) {
        Log.i(TAG, message)
    }

    fun recordException(throwable: Throwable) {
        Log.w(TAG, "Non-fatal exception, keys=${customKeys.toSortedMap()}", throwable)
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val shared by lazy { FirebaseCrashlytics() }

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = shared
    }
}
