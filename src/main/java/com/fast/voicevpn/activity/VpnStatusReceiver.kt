/*
 * Receives broadcasts and copies the VPN running flag into Compose state that the screen observes.
 */
package com.fast.voicevpn.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

// Mirrors the VPN service's status broadcasts into the screen's state.
internal class VpnStatusReceiver(
    private val isRunning: MutableState<Boolean>,
    private val hasServiceStatus: MutableState<Boolean>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Any other action, or a null intent, leaves both states untouched.
        if (intent?.action == "com.fast.voicevpn.VpnStatus") {
            // A broadcast without the extra reads as not running.
            isRunning.value = intent.getBooleanExtra("isRunning", false)
            // Set only after a real broadcast, so "no status yet" differs from "stopped".
            hasServiceStatus.value = true
        }
    }
}
