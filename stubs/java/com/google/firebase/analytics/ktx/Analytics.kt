// Stand-in for the Firebase Analytics Kotlin extension (com.google.firebase.analytics.ktx), which
// no registry serves: Firebase.analytics gives the process's FirebaseAnalytics stand-in.
package com.google.firebase.analytics.ktx

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.shared
