/*
 * Receives the broadcasts sent from the server-switch notification and turns each into a countdown
 * update, an automatic server switch, a disconnect or a dismissal. A countdown tick above zero
 * only redraws the notification through ServerSwitchNotificationService; a tick at zero or a
 * "Switch Now" tap starts a background job. That job stores an automatic bug report, picks a
 * replacement server while skipping the failing and last-used names, saves the new selection and
 * broadcasts a reconnect request. The switch, disconnect and cancel handlers each cancel the
 * notification and log an analytics event when the reason is a slow server.
 */
package com.fast.voicevpn.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.fast.voicevpn.analytics.ConnectionAnalytics
import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.db.entity.BugsAndFeedbacks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Action intents handled:
 *  ACTION_COUNTDOWN_TICK  → countdown tick; switches server when it reaches zero
 *  ACTION_SWITCH_NOW      → user tapped "Switch Now" on the notification
 *  ACTION_CANCEL          → notification dismissed without switching
 *  ACTION_DISCONNECT      → user tapped "Disconnect"
 */
class ServerSwitchReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_COUNTDOWN_TICK = "com.fast.voicevpn.ACTION_COUNTDOWN_TICK"
        const val ACTION_SWITCH_NOW      = "com.fast.voicevpn.ACTION_SWITCH_NOW"
        const val ACTION_CANCEL          = "com.fast.voicevpn.ACTION_CANCEL"
        const val ACTION_DISCONNECT      = "com.fast.voicevpn.ACTION_DISCONNECT"

        const val ACTION_RECONNECT_VPN   = "com.fast.voicevpn.ACTION_RECONNECT_VPN"
        const val ACTION_DISCONNECT_VPN  = "com.fast.voicevpn.ACTION_DISCONNECT_VPN"

        // Keys — passed in tick/switch intents from the sender
        const val EXTRA_SERVER_NAME    = "server_name"
        /**
         * Seconds left before the automatic switch; a tick without it reads as 0 and switches at
         * once.
         */
        const val EXTRA_COUNTDOWN      = "countdown"
        const val EXTRA_NEW_SERVER_NAME = "new_server_name"
        const val EXTRA_REASON         = "reason"
        const val EXTRA_TRAFFIC_DELTA  = "traffic_delta"
        const val EXTRA_DETECTION_MS   = "detection_ms"
        const val EXTRA_NETWORK_TYPE   = "network_type"
        const val EXTRA_REGION         = "region"

        /**
         * Reason values; any reason other than REASON_SLOW_SERVER, including none, gets the
         * offline bug text and no analytics event.
         */
        const val REASON_OFFLINE       = "offline"
        const val REASON_SLOW_SERVER   = "slow_server"
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_COUNTDOWN_TICK -> {
                val seconds    = intent.getIntExtra(EXTRA_COUNTDOWN, 0)
                // A tick with no server name is dropped, with no update and no switch.
                val serverName = intent.getStringExtra(EXTRA_SERVER_NAME) ?: return
                val reason     = intent.getStringExtra(EXTRA_REASON) ?: REASON_OFFLINE
                // Copies the extras without the countdown so the reason, traffic and region values
                // carry over to the next tick, while the incoming intent's bundle is left
                // untouched.
                val extras     = intent.extras?.let { Bundle(it).apply { remove(EXTRA_COUNTDOWN) } }
                // For example, seconds = 3 redraws the countdown, while 0 or a negative value
                // falls through to the switch.
                if (seconds > 0) ServerSwitchNotificationService.updateCountdown(context, serverName, seconds, reason, extras)
                else handleSwitchServer(context, serverName, intent)
            }
            ACTION_SWITCH_NOW -> {
                val serverName = intent.getStringExtra(EXTRA_SERVER_NAME) ?: return
                handleSwitchServer(context, serverName, intent)
            }
            ACTION_DISCONNECT -> {
                handleDisconnect(context, intent)
            }
            ACTION_CANCEL -> {
                handleCancel(context, intent)
            }
        }
    }

    // ── Reconnect to a different server automatically ─────────────────────────
    private fun handleSwitchServer(context: Context, problematicServerName: String, intent: Intent) {
        // The DAO calls run on the IO dispatcher in a scope tied to nothing, so onReceive returns
        // before the switch completes.
        CoroutineScope(Dispatchers.IO).launch {
            val isSlowServer = intent.getStringExtra(EXTRA_REASON) == REASON_SLOW_SERVER
            val bugReport = if (isSlowServer) {
                "AUTO-REPORT: Slow traffic detected on server '$problematicServerName' during active session."
            } else {
                "AUTO-REPORT: Connection failed on server '$problematicServerName'. No internet detected after 45s while VPN was running."
            }
            // The report is written already flagged as submitted, with the current time as its
            // second argument.
            val bug = BugsAndFeedbacks(
                0L,
                System.currentTimeMillis(),
                0,
                text        = bugReport,
                kind        = "bug",
                isSubmitted = true
            )
            DBManager.bugsAndFeedbacksDao.insert(bug)

            val serverDao = DBManager.serverDao
            val stateDao  = DBManager.stateDao

            // Holds one or two names: the failing server, plus the last-used server when it
            // differs and is not blank.
            val excludedNames = mutableListOf(problematicServerName)
            
            // Also exclude the last used server name.
            stateDao.getLastUsedServerName()?.let { lastUsed ->
                if (lastUsed.isNotBlank() && lastUsed != problematicServerName) {
                    excludedNames.add(lastUsed)
                }
            }

            // Fall back to the first server when every other one is excluded
            val newServer = when (excludedNames.size) {
                0    -> serverDao.getFirst()
                // A single name uses the single-name DAO overload; two names use the list version.
                1    -> serverDao.getFirstExcluding(excludedNames.first())
                else -> serverDao.getFirstExcluding(excludedNames)
            } ?: serverDao.getFirst()

            // Reached only when both the filtered lookup and getFirst find nothing.
            if (newServer == null) {
                logSlowServerEvent(context, intent, autoSwitch = false)
                ServerSwitchNotificationService.cancelNotification(context)
                return@launch // no server configured
            }

            // Example: failing A and last-used B exclude both, so C is picked; C is then saved as
            // selected and A as last used, so the next switch skips A as well.
            stateDao.setSelectedServerName(newServer.name)
            stateDao.setLastUsedServerName(problematicServerName)

            // Ask for a reconnect with the new server
            val reconnectIntent = Intent(ACTION_RECONNECT_VPN).apply {
                putExtra(EXTRA_NEW_SERVER_NAME, newServer.name)
            }
            // Only the new server name travels with the reconnect request; whichever component
            // holds the VPN connection must react to it.
            context.sendBroadcast(reconnectIntent)

            logSlowServerEvent(context, intent, autoSwitch = true)
            ServerSwitchNotificationService.cancelNotification(context)
        }
    }

    // ── User disconnects entirely ─────────────────────────────────────────────
    private fun handleDisconnect(context: Context, intent: Intent) {
        // The disconnect request is broadcast before logging and cancelling, so it goes out even
        // if the later steps fail.
        context.sendBroadcast(Intent(ACTION_DISCONNECT_VPN))
        logSlowServerEvent(context, intent, autoSwitch = false)
        ServerSwitchNotificationService.cancelNotification(context)
    }

    // ── User dismissed ───────────────────────────────────────────────────────
    private fun handleCancel(context: Context, intent: Intent) {
        // ACTION_CANCEL arrives without switch/disconnect, so just cancel.
        logSlowServerEvent(context, intent, autoSwitch = false)
        ServerSwitchNotificationService.cancelNotification(context)
    }

    private fun logSlowServerEvent(
        context: Context,
        intent: Intent,
        autoSwitch: Boolean
    ) {
        // Offline-reason events return here, so only slow-server detections reach analytics.
        if (intent.getStringExtra(EXTRA_REASON) != REASON_SLOW_SERVER) return

        val serverName = intent.getStringExtra(EXTRA_SERVER_NAME) ?: return
        val region = intent.getStringExtra(EXTRA_REGION)
        val networkType = intent.getStringExtra(EXTRA_NETWORK_TYPE)
        // Missing traffic and timing extras default to -1 and are clamped, so analytics receives 0
        // instead of a negative value.
        val trafficDelta = intent.getLongExtra(EXTRA_TRAFFIC_DELTA, -1L).coerceAtLeast(0L)
        val detectionMs = intent.getLongExtra(EXTRA_DETECTION_MS, -1L).coerceAtLeast(0L)

        // The server name is sent as the server id.
        ConnectionAnalytics(context).logSlowServerDetected(
            serverId = serverName,
            region = region,
            trafficDeltaBytes = trafficDelta,
            detectionDurationMs = detectionMs,
            networkType = networkType,
            autoSwitched = autoSwitch
        )
    }
}
