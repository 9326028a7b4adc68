/*
 * Holds an app's icon, display name and package name.
 */
package com.fast.voicevpn.dto

import android.graphics.drawable.Drawable

data class AppList(
    var appIcon: Drawable,
    var appName: String,
    var packageName: String
)
