package com.fast.voicevpn.activity

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.db.entity.Session
import com.fast.voicevpn.service.SessionStatsTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives the Stats screen: loads session history from [DBManager] on a
 * background thread and computes the usage and long-term aggregates.
 */
class StatsViewModel : ViewModel() {
    var usageSummary by mutableStateOf<UsageSummary?>(null)
        private set

    /** Long-term figures; null until the first load. */
    var longTermStats by mutableStateOf<LongTermStats?>(null)
        private set

    /**
     * The session shown in the Long-term column: the open session if one
     * exists, otherwise the first closed one, or null when there are no
     * sessions. [lastSessionCountryCode] is the country code of that
     * session's server resolved from the servers table (null when the
     * server is not in the catalogue).
     */
    var lastSession by mutableStateOf<Session?>(null)
        private set
    var lastSessionCountryCode by mutableStateOf<String?>(null)
        private set

    // Cache of serverName -> countryCode so we don't hit the DB for every
    // refresh() call. Lives for the lifetime of the ViewModel.
    private val serverCountryCache = mutableMapOf<String, String?>()

    // The load of the latest refresh; an older one still running is cancelled so it can't
    // overwrite newer results.
    private var refreshJob: Job? = null

    /**
     * Looks up a server name in the local servers DB and returns the
     * matching country code, or null if no such server exists.
     * Non-null results are cached so repeated calls don't re-query the DB.
     */
    suspend fun resolveServerCountry(serverName: String): String? {
        // A stored null reads the same as no entry, so names missing from the servers table are
        // queried again on every call.
        serverCountryCache[serverName]?.let { return it }
        val code = withContext(Dispatchers.IO) {
            DBManager.serverDao.findByName(serverName)?.countryCode
        }
        serverCountryCache[serverName] = code
        return code
    }

    /**
     * The default snapshot is read when refresh is called, not when the coroutine runs.
     */
    fun refresh(
        ongoingSnapshot: SessionStatsTracker.Snapshot? =
            SessionStatsTracker.snapshot.value,
    ) {
        // Runs in viewModelScope, so the load stops when the ViewModel is cleared.
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            val sessions = withContext(Dispatchers.IO) {
                DBManager.sessionDao.getAll()
            }

            // Prefer the currently-open session if one exists; otherwise
            // fall back to the first closed row, then to any row.
            val last = sessions.firstOrNull { it.endedAt == null }
                ?: sessions.firstOrNull { it.endedAt != null }
                ?: sessions.firstOrNull()
            // lastSession is published together with its country code, once the lookup finishes.
            val countryCode = last?.serverName?.let { name ->
                resolveServerCountry(name)
            }
            lastSession = last
            lastSessionCountryCode = countryCode

            // Both aggregates come from the same slices, so the two columns stay consistent.
            val slices = buildSessionSlices(sessions, ongoingSnapshot)
            usageSummary = buildUsageSummary(slices = slices)
            longTermStats = buildLongTermStats(slices = slices)
        }
    }
}
