/*
 * Accepts three fixed action strings and saves the action and a label in the vpn_tile shared
 * preferences. The label is the profile extra, or the app name when that extra is absent. It then
 * forwards both values to VpnTileService. If starting the service throws, it requests the tile's
 * listening state and records the exception in Crashlytics. Unrecognised actions are ignored.
 */
package com.fast.voicevpn.receiver

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.service.quicksettings.TileService
import androidx.core.content.edit
import com.fast.voicevpn.R
import com.fast.voicevpn.service.VpnTileService
import com.google.firebase.crashlytics.FirebaseCrashlytics

class VpnActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) return
        val validActions = listOf("com.fast.voicevpn.VpnStart", "com.fast.voicevpn.VpnStop", "com.fast.voicevpn.NewConfig")
        // A missing action becomes an empty string, which matches none of the valid actions, so
        // nothing happens.
        val action: String = intent.action.orEmpty()
        val label: String = intent.getStringExtra("profile") ?: context.getString(R.string.appName)
        if (validActions.contains(action)) {
            val prefs = context.getSharedPreferences("vpn_tile", Context.MODE_PRIVATE)
            // These values are saved before the service start, so the action and label stay in
            // preferences even when that start fails.
            prefs.edit {
                putString("action", action)
                putString("label", label)
            }
            val serviceIntent = Intent(context, VpnTileService::class.java)
                .putExtra("action", action)
                .putExtra("label", label)
            val componentName = ComponentName(context, VpnTileService::class.java)
            val startResult = runCatching { context.startService(serviceIntent) }
            // If the service can't be started directly, ask the tile to start listening instead
            if (startResult.isFailure) {
                TileService.requestListeningState(context, componentName)
                startResult.exceptionOrNull()?.let(FirebaseCrashlytics.getInstance()::recordException)
            }
        }
    }
}
