/*
 * Records connection analytics and sends them to Firebase Analytics when an instance is available,
 * always writing a debug log line as well. One instance carries in-memory state from a connect
 * attempt through to its outcome: onConnectAttempt fills the attempt fields, onConnected captures
 * a start time and baseline byte counters, and checkFirstConnectSuccess or onConnectFailed reads
 * those fields and then clears them. The attempt counter and the first-success flag live in
 * SharedPreferences, so they persist across restarts, while all other fields are lost with the
 * instance.
 */
package com.fast.voicevpn.analytics

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import androidx.core.content.edit

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

/**
 * Tracks connection analytics events for first-connect activation:
 * - Event A: connect_attempt (every connection attempt)
 * - Event B2: first_connect_success (once per install, when traffic starts)
 */
class ConnectionAnalytics(
    context: Context,
    firebaseAnalytics: FirebaseAnalytics? = null
) {
    
    /**
     * Both preference keys below live in the "connection_analytics" preferences file, which
     * resetForTesting clears.
     */
    companion object {
        private const val TAG = "ConnectionAnalytics"
        private const val PREF_FIRST_CONNECT_RECORDED = "first_connect_recorded"
        private const val PREF_CONNECT_ATTEMPT_COUNT = "connect_attempt_count"
    }
    
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "connection_analytics", 
        Context.MODE_PRIVATE
    )

    // Falls back to the default Firebase instance when none is supplied
    private val firebaseAnalytics: FirebaseAnalytics? = firebaseAnalytics ?: try {
        // If getting the default instance throws, the field stays null and every logEvent call
        // below is skipped through the safe call, while the Log calls still run.
        Firebase.analytics
    } catch (e: Exception) {
        Log.w(TAG, "Firebase Analytics not available: ${e.message}")
        null
    }
    
    // Track current connection attempt
    private var connectAttemptStartedAtMs: Long = 0
    /**
     * Zero means no attempt is in progress, because real indices start at 1; onConnectFailed
     * relies on this.
     */
    private var currentAttemptIndex: Int = 0
    private var currentServerId: String? = null
    private var currentProtocol: String? = null
    
    // Track connection state for first-connect-success detection
    private var connectedAtMs: Long = 0
    /**
     * Counter values at connect time; checkFirstConnectSuccess subtracts them from the current
     * counters.
     */
    private var baselineTxBytes: Long = 0
    private var baselineRxBytes: Long = 0
    
    /**
     * Event A: Log connect_attempt for a connection attempt
     */
    fun onConnectAttempt(serverId: String, protocol: String = "vless") {
        // Read, increment and write back, so indices keep rising across restarts; for example, a
        // stored 4 gives this attempt index 5.
        val attemptCount = prefs.getInt(PREF_CONNECT_ATTEMPT_COUNT, 0) + 1
        prefs.edit { putInt(PREF_CONNECT_ATTEMPT_COUNT, attemptCount) }

        connectAttemptStartedAtMs = System.currentTimeMillis()
        currentAttemptIndex = attemptCount
        currentServerId = serverId
        currentProtocol = protocol

        val params = Bundle().apply {
            putInt("attempt_index", currentAttemptIndex)
            putString("server_id", serverId)
            putString("protocol", protocol)
        }
        firebaseAnalytics?.logEvent("connect_attempt", params)
        Log.d(TAG, "connect_attempt logged: attempt_index=$currentAttemptIndex, server_id=$serverId, protocol=$protocol")
    }
    
    /**
     * Event B1: Log connect_failed when connection attempt fails
     */
    fun onConnectFailed(
        failStage: String,
        failReason: String
    ) {
        if (currentAttemptIndex == 0) {
            Log.w(TAG, "onConnectFailed called but no attempt in progress")
            return
        }
        // Milliseconds from onConnectAttempt to this failure.
        val timeToFailMs = System.currentTimeMillis() - connectAttemptStartedAtMs

        val params = Bundle().apply {
            putInt("attempt_index", currentAttemptIndex)
            putString("server_id", currentServerId ?: "unknown")
            putString("protocol", currentProtocol ?: "unknown")
            putString("fail_stage", failStage)
            putString("fail_reason", failReason)
            putLong("time_to_fail_ms", timeToFailMs)
        }
        firebaseAnalytics?.logEvent("connect_failed", params)
        Log.d(TAG, "connect_failed logged: attempt_index=$currentAttemptIndex, fail_stage=$failStage, fail_reason=$failReason, time_to_fail_ms=$timeToFailMs")

        // Clearing the index here makes a second failure report for the same attempt log a warning
        // and return.
        resetAttemptState()
    }
    
    /**
     * Record connection start
     * Captures baseline traffic stats for delta calculation
     */
    fun onConnected(txBytes: Long, rxBytes: Long) {
        // Later used as the end point of time_to_connect_ms.
        connectedAtMs = System.currentTimeMillis()
        baselineTxBytes = txBytes
        baselineRxBytes = rxBytes
        Log.d(TAG, "onConnected: baseline tx=$txBytes, rx=$rxBytes")
    }
    
    /**
     * Reset connection state (call on disconnect)
     */
    fun onDisconnected() {
        // Only connection fields are zeroed; attempt fields are left for checkFirstConnectSuccess
        // or onConnectFailed to clear.
        connectedAtMs = 0
        baselineTxBytes = 0
        baselineRxBytes = 0
        Log.d(TAG, "onDisconnected: reset connection state")
    }
    
    /**
     * Event B2: Check and log first_connect_success when traffic starts
     * 
     * @param currentTxBytes Current TX bytes
     * @param currentRxBytes Current RX bytes
     * @param isStillConnected Whether VPN is still connected
     */
    fun checkFirstConnectSuccess(
        currentTxBytes: Long,
        currentRxBytes: Long,
        isStillConnected: Boolean
    ) {
        // Returns without resetting, so the attempt state survives for a later check.
        if (!isStillConnected) {
            Log.d(TAG, "checkFirstConnectSuccess: not connected anymore, skipping")
            return
        }
        
        // Calculate traffic delta
        val txDelta = currentTxBytes - baselineTxBytes
        val rxDelta = currentRxBytes - baselineRxBytes
        // With baseline tx=1000 and rx=2000 and current tx=1000 and rx=2500, txDelta is 0 and
        // rxDelta is 500, so totalDelta is 500 and traffic counts as started.
        val totalDelta = txDelta + rxDelta
        
        // Traffic condition: overall delta since connection > 0
        val hasTraffic = totalDelta > 0
        
        if (!hasTraffic) {
            Log.d(TAG, "checkFirstConnectSuccess: no traffic detected (delta=$totalDelta), skipping")
            // With no traffic the attempt is dropped, so a later call in the same session reports
            // attempt_index 0 and "unknown" values.
            resetAttemptState()
            return
        }
        
        // Check if already recorded
        val alreadyRecorded = prefs.getBoolean(PREF_FIRST_CONNECT_RECORDED, false)
        // The persisted flag limits this event to once per install, until resetForTesting clears
        // it.
        if (alreadyRecorded) {
            Log.d(TAG, "checkFirstConnectSuccess: first_connect_success already recorded, skipping")
            resetAttemptState()
            return
        }
        
        // Calculate time to connect
        val timeToConnectMs = connectedAtMs - connectAttemptStartedAtMs

        val params = Bundle().apply {
            putInt("attempt_index", currentAttemptIndex)
            putString("server_id", currentServerId ?: "unknown")
            putString("protocol", currentProtocol ?: "unknown")
            putLong("time_to_connect_ms", timeToConnectMs)
        }
        firebaseAnalytics?.logEvent("first_connect_success", params)

        // The flag is written only after logEvent is called, so any exception from logEvent would
        // leave it unset for a later retry.
        prefs.edit { putBoolean(PREF_FIRST_CONNECT_RECORDED, true) }

        Log.d(TAG, "first_connect_success logged: attempt_index=$currentAttemptIndex, time_to_connect_ms=$timeToConnectMs, traffic_delta=$totalDelta")

        resetAttemptState()
    }
    
    /**
     * Reset attempt tracking state
     */
    private fun resetAttemptState() {
        // Does not touch connectedAtMs or the baseline counters; only onDisconnected clears those.
        connectAttemptStartedAtMs = 0
        currentAttemptIndex = 0
        currentServerId = null
        currentProtocol = null
    }

    /**
     * Get total connect attempts
     */
    fun getConnectAttemptCount(): Int {
        return prefs.getInt(PREF_CONNECT_ATTEMPT_COUNT, 0)
    }

    /**
     * Check if first connect success was already recorded
     */
    fun isFirstConnectRecorded(): Boolean {
        return prefs.getBoolean(PREF_FIRST_CONNECT_RECORDED, false)
    }
    
    /**
     * Clear all stored state (for testing)
     */
    fun resetForTesting() {
        // Removes both the attempt counter and the first-success flag, so the next attempt is
        // index 1 again.
        prefs.edit {
            clear()
        }
        resetAttemptState()
    }

    /**
     * Event: slow_server_detected
     */
    fun logSlowServerDetected(
        serverId: String,
        region: String?,
        trafficDeltaBytes: Long,
        detectionDurationMs: Long,
        networkType: String?,
        autoSwitched: Boolean
    ) {
        val params = Bundle().apply {
            putString("server_id", serverId)
            // Null region and network type are left out of the event, not sent as empty values.
            region?.let { putString("region", it) }
            networkType?.let { putString("network_type", it) }
            putLong("traffic_delta_bytes", trafficDeltaBytes)
            putLong("detection_duration_ms", detectionDurationMs)
            // Sent as the string "yes" or "no", not as a boolean.
            putString("auto_switch", if (autoSwitched) "yes" else "no")
        }
        firebaseAnalytics?.logEvent("slow_server_detected", params)
        Log.d(
            TAG,
            "slow_server_detected logged: server=$serverId, region=${region ?: "unknown"}, " +
                "delta=$trafficDeltaBytes, detection_ms=$detectionDurationMs, network=$networkType, auto_switch=$autoSwitched"
        )
    }
}
