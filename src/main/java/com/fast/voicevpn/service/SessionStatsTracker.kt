/*
 * Holds the running VPN session's byte totals in a StateFlow and mirrors them as a JSON string in
 * a single State row, written by coroutines on a background IO scope. start seeds the snapshot and
 * writes it at once, update replaces the totals and writes at most once per 15 seconds, and finish
 * records final totals on the session row and blanks the State row. restoreFromState reads that
 * row back after an interruption. Each launched write is kept in lastJob, and finish waits for the
 * latest one before clearing.
 */
package com.fast.voicevpn.service

import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.db.entity.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

/**
 * Tracks live traffic counters for the current VPN session and persists them to
 * [State] so they can be restored later.
 */
object SessionStatsTracker {

    /**
     * Totals are absolute counters supplied by the caller, not deltas; update overwrites them
     * rather than adding.
     */
    data class Snapshot(
        val sessionId: Long,
        val startedAt: Long,
        val serverName: String,
        val networkType: String?,
        val lastTxBytes: Long,
        val lastRxBytes: Long,
        val lastUpdatedAt: Long = System.currentTimeMillis()
    )

    private const val STATE_KEY = "stats_current_session"
    private const val PERSIST_INTERVAL_MS = 15_000L

    private val _snapshot = MutableStateFlow<Snapshot?>(null)
    val snapshot: StateFlow<Snapshot?> = _snapshot

    /**
     * Time of the last accepted write; 0 makes the next update write immediately, since now minus
     * 0 exceeds the interval.
     */
    private var lastPersistedAt: Long = 0
    /**
     * Only the most recently launched write is kept here, so finish can wait on that one alone.
     */
    var lastJob: Job? = null
    /**
     * SupervisorJob keeps one failed write from cancelling the scope for later writes.
     */
    var scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Resets the in-memory tracker state.
     */
    fun reset() {
        _snapshot.value = null
        lastPersistedAt = 0
        lastJob = null
    }

    /**
     * Start tracking a fresh session.
     */
    fun start(
        sessionId: Long,
        serverName: String,
        startedAt: Long,
        initialTxBytes: Long,
        initialRxBytes: Long,
        networkType: String?
    ) {
        val snapshot = Snapshot(
            sessionId = sessionId,
            startedAt = startedAt,
            serverName = serverName,
            networkType = networkType,
            lastTxBytes = initialTxBytes,
            lastRxBytes = initialRxBytes
        )
        _snapshot.value = snapshot
        // Forcing skips the 15-second throttle, so the row exists as soon as the session starts.
        persist(force = true)
    }

    /**
     * Updates the running totals.
     */
    fun update(txBytes: Long, rxBytes: Long) {
        val now = System.currentTimeMillis()
        // When no session is active the snapshot stays null, so updates before start or after
        // finish are dropped and persist returns early.
        _snapshot.update { current ->
            current?.copy(
                lastTxBytes = txBytes,
                lastRxBytes = rxBytes,
                lastUpdatedAt = now
            )
        }
        // Example: last write at 100000, update at 110000 gives 10000, which is under 15000 and is
        // skipped; an update at 115000 writes.
        if (now - lastPersistedAt >= PERSIST_INTERVAL_MS) {
            persist(force = false)
        }
    }

    /**
     * Force an immediate write of current totals.
     */
    fun flushToState() {
        persist(force = true)
    }

    /**
     * Marks the session as finished: writes the final totals to the session row
     * and clears the in-flight state row.
     */
    fun finish(disconnectReason: String?, errorCode: String? = null) {
        val cur = _snapshot.value
        // Clearing first makes later update calls no-ops, so no new throttled write can start
        // after this point.
        _snapshot.value = null
        lastPersistedAt = 0
        if (cur == null) return
        val sessionDao = DBManager.sessionDao
        val stateDao = DBManager.stateDao
        val pendingSave = lastJob
        lastJob = scope.launch {
            // A save launched earlier runs on another IO thread; waiting for it keeps it from
            // writing the snapshot back after the clear below.
            pendingSave?.join()
            // Each write is wrapped separately, so a failing endSession still clears the state
            // row.
            runCatching {
                sessionDao.endSession(
                    sessionId = cur.sessionId,
                    bytesUp = cur.lastTxBytes,
                    bytesDown = cur.lastRxBytes,
                    disconnectReason = disconnectReason,
                    errorCode = errorCode
                )
            }
            // Clear the in-flight state row.
            runCatching {
                // The row is overwritten with a null value rather than deleted; restoreFromState
                // treats a null value as no session.
                stateDao.insert(
                    State(key = STATE_KEY, strValue = null, updatedAt = System.currentTimeMillis())
                )
            }
        }
    }

    /**
     * Restores the in-flight snapshot persisted in [State], if any.
     */
    suspend fun restoreFromState(): Snapshot? {
        // Returns null for a missing row, a null value or unparsable JSON, leaving the current
        // snapshot untouched.
        val raw = DBManager.stateDao.get(STATE_KEY)?.strValue ?: return null
        val snapshot = parseSnapshot(raw) ?: return null
        _snapshot.value = snapshot
        return snapshot
    }

    private fun persist(force: Boolean) {
        val cur = _snapshot.value ?: return
        val now = System.currentTimeMillis()
        if (!force && (now - lastPersistedAt) < PERSIST_INTERVAL_MS) return
        // The throttle counts from when the write is launched, whether or not the insert later
        // succeeds.
        lastPersistedAt = now
        // The JSON is built here from the immutable snapshot, so the coroutine writes exactly this
        // state.
        val payload = snapshotToJson(cur)
        val stateDao = DBManager.stateDao
        lastJob = scope.launch {
            stateDao.insert(
                State(key = STATE_KEY, strValue = payload, updatedAt = now)
            )
        }
    }

    private fun snapshotToJson(s: Snapshot): String {
        // Backslashes are escaped before quotes, so the backslash added in front of a quote is not
        // doubled.
        val esc = { v: String -> v.replace("\\", "\\\\").replace("\"", "\\\"") }
        // A null or blank network type is left out; on restore optString then yields an empty
        // string, which maps back to null.
        val networkPart = s.networkType?.let { nt ->
            if (nt.isNotBlank()) ",\"networkType\":\"${esc(nt)}\"" else ""
        } ?: ""
        return buildString {
            append("{\"sessionId\":").append(s.sessionId)
            append(",\"startedAt\":").append(s.startedAt)
            append(",\"serverName\":\"").append(esc(s.serverName)).append("\"")
            append(",\"bytesUp\":").append(s.lastTxBytes)
            append(",\"bytesDown\":").append(s.lastRxBytes)
            append(",\"lastUpdatedAt\":").append(s.lastUpdatedAt)
            append(networkPart)
            append("}")
        }
    }

    private fun parseSnapshot(raw: String): Snapshot? = runCatching {
        val j = JSONObject(raw)
        // sessionId and startedAt are required: getLong throws, and runCatching turns that into
        // null. Other fields fall back to "unknown", 0 or the current time.
        Snapshot(
            sessionId = j.getLong("sessionId"),
            startedAt = j.getLong("startedAt"),
            serverName = j.optString("serverName", "unknown"),
            networkType = j.optString("networkType").takeIf { it.isNotEmpty() },
            lastTxBytes = j.optLong("bytesUp"),
            lastRxBytes = j.optLong("bytesDown"),
            lastUpdatedAt = j.optLong("lastUpdatedAt", System.currentTimeMillis())
        )
    }.getOrNull()
}
