// Stand-in for Firebase Analytics (FirebaseAnalytics): getInstance(context) and
// logEvent(name, params), the members the app calls. There is no Analytics backend here: each
// event is written to Logcat with its parameters.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    @Suppress("DEPRECATION") // Bundle.get(key), the one getter for values of any type
    fun logEvent(name: String, params: Bundle?) {
        val text = params?.let { bundle -> bundle.keySet().sorted().joinToString { "$it=${bundle.get(it)}" } }
        Log.i(TAG, "event $name {${text.orEmpty()}}")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"

        /** The one instance of the process, also handed out by Firebase.analytics. */
        internal val shared by lazy { FirebaseAnalytics() }

        @JvmStatic
        fun getInstance(@Suppress("UNUSED_PARAMETER") context: Context): FirebaseAnalytics = shared
    }
}
