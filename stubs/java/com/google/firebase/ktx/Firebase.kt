// Stand-in for the Firebase Kotlin extensions entry point (com.google.firebase.ktx.Firebase), which
// no registry serves: the receiver of the Firebase.analytics extension the app reads.
package com.google.firebase.ktx

object Firebase
