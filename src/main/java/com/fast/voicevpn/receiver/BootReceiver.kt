/*
 * Handles the boot-completed broadcast shortly after boot by deleting the two pid files named by
 * Settings, then restarting the proxy if boot autostart is on. In transparent-proxy mode, the
 * receiver calls goAsync and runs the network checks on an IO coroutine. It then switches to the
 * main thread to stop, refresh or start TProxyService before finishing the pending result.
 * Otherwise it starts TProxyService with the tun2socks setting, unless the service is already
 * running.
 */
package com.fast.voicevpn.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.fast.voicevpn.Settings
import com.fast.voicevpn.helper.TransparentProxyHelper
import com.fast.voicevpn.service.TProxyService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Boot broadcasts arriving more than two minutes after boot are ignored
        val bootedLongAgo = SystemClock.elapsedRealtime() > 120000L
        if (context == null || intent == null || intent.action != Intent.ACTION_BOOT_COMPLETED || bootedLongAgo) return
        val settings = Settings(context)

        val xrayCorePid = settings.xrayCorePid()
        val networkMonitorPid = settings.networkMonitorPid()
        // Both pid files are deleted before anything is started, so every branch below begins
        // without them.
        if (xrayCorePid.exists()) xrayCorePid.delete()
        if (networkMonitorPid.exists()) networkMonitorPid.delete()

        if (settings.bootAutoStart) {
            if (settings.transparentProxy) {
                // goAsync keeps the broadcast open after onReceive returns, so finish must still
                // be called once the coroutine's main-thread block has acted.
                val pendingResult = goAsync()
                val helper = TransparentProxyHelper(context, settings)
                val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
                coroutineScope.launch {
                    val networkState = helper.networkState()
                    val shouldStop = helper.bypassWiFi(networkState)
                    val isRunning = helper.isRunning()
                    helper.monitorNetwork()
                    withContext(Dispatchers.Main) {
                        // The branch order sets priority: a Wi-Fi bypass stop beats refreshing a
                        // running proxy, and refreshing beats a fresh start.
                        when {
                            shouldStop -> TProxyService.stop(context, true)
                            isRunning -> helper.refreshProxy()
                            else -> TProxyService.start(context, false)
                        }
                        pendingResult.finish()
                    }
                }
            } else if (!TProxyService.isRunning()) {
                TProxyService.start(context, settings.tun2socks)
            }
        }
    }
}
