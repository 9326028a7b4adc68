/*
 * Sends a start intent's action string to the service's start, reconfigure, stop, network-update
 * or status routine.
 */
package com.fast.voicevpn.service

import android.app.Service
import android.content.Intent

internal suspend fun TProxyService.handleStartCommand(intent: Intent?) {
    // A null intent or null action returns before any branch runs, and an unrecognised action
    // falls through with no effect.
    when (intent?.action ?: return) {
        "com.fast.voicevpn.VpnStart" -> {
            val server = getServer()
            ensureForegroundWhileStarting(server)
            start(server)
            // The service failed to come up, so leave the foreground and stop
            if (!isRunning) {
                stopForeground(Service.STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        "com.fast.voicevpn.NewConfig" -> newConfig(getServer())
        "com.fast.voicevpn.VpnStop" -> stopVPN()
        "com.fast.voicevpn.NetworkUpdate" -> transparentProxyHelper.networkUpdate()
        "com.fast.voicevpn.VpnStatus" -> broadcastStatus()
    }
}
