/*
 * Keeps the androidx enableEdgeToEdge call in one place, so every activity turns on edge-to-edge
 * drawing the same way.
 */
package com.fast.voicevpn.helper

import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge

object EdgeToEdgeHelper {
    /**
     * Lets the activity draw behind the status and navigation bars, which turn transparent. Call
     * it in onCreate before setContent.
     */
    fun apply(activity: ComponentActivity) {
        activity.enableEdgeToEdge()
    }
}
