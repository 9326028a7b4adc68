/*
 * Shows a VPN statistics screen with live protection status, per-update throughput, the current or
 * last session, and usage totals over calendar windows. StatsActivity hosts StatsScreen, which
 * combines SessionStatsTracker's snapshot flow, a broadcast receiver for service status, a
 * two-second network poll and StatsViewModel state through keyed effects that reset or reseed
 * local state as sessions start and end. buildSessionSlices turns stored Session rows plus any
 * ongoing snapshot into SessionSlice values. buildUsageSummary and buildLongTermStats prorate and
 * sum those slices into time windows. The helpers at the end turn durations, bytes and bitrates
 * into display strings.
 */
package com.fast.voicevpn.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fast.voicevpn.R
import com.fast.voicevpn.component.HeroPanel
import com.fast.voicevpn.component.HeroStat
import com.fast.voicevpn.component.SectionCard
import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.db.entity.Session
import com.fast.voicevpn.helper.EdgeToEdgeHelper
import com.fast.voicevpn.helper.NetworkStateHelper
import com.fast.voicevpn.service.SessionStatsTracker
import com.fast.voicevpn.service.TProxyService
import com.fast.voicevpn.ui.VoiceVpnTheme
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Hosts StatsScreen, reading the scroll request from the launching intent once in onCreate.
 */
class StatsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeToEdgeHelper.apply(this)
        // "Connect Now" sets result 100 itself, so MainActivity's statsLauncher connects after
        // this screen closes.
        val scrollToCurrentSession = intent.getBooleanExtra("scrollToCurrentSession", false)
        setContent {
            VoiceVpnTheme {
                // Back calls finish without setResult, so the caller gets the default canceled
                // result rather than the 100 that "Connect Now" sets.
                StatsScreen(scrollToCurrentSession = scrollToCurrentSession, onBack = { finish() })
            }
        }
    }
}

/**
 * Several values are kept both as MutableState holders and as delegated vars, so the same holder
 * can be handed to child rows or the status receiver, which read or write it directly, while this
 * function uses the plain var.
 */
@Composable
fun StatsScreen(
    scrollToCurrentSession: Boolean = false,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val networkStateHelper = remember { NetworkStateHelper() }
    // isRunning starts false and is written by VpnStatusReceiver and by the session effect below.
    // It does not reflect the service until hasServiceStatus turns true.
    val isRunningState = remember { mutableStateOf(false) }
    var isRunning by isRunningState
    // Stays false until the first status broadcast arrives. The crash-recovery effect uses it to
    // avoid treating the initial false isRunning as a real report.
    val hasServiceStatusState = remember { mutableStateOf(false) }
    var hasServiceStatus by hasServiceStatusState
    // Previous traffic counters for the speed calculation. Null means there is no baseline yet, so
    // the first sample after a reset produces no speed.
    var lastRxBytes by remember { mutableStateOf<Long?>(null) }
    var lastTxBytes by remember { mutableStateOf<Long?>(null) }
    val currentDownloadSpeedState = remember { mutableStateOf(0L) }
    var currentDownloadSpeed by currentDownloadSpeedState
    val currentUploadSpeedState = remember { mutableStateOf(0L) }
    var currentUploadSpeed by currentUploadSpeedState
    val peakDownloadSpeedState = remember { mutableStateOf(0L) }
    var peakDownloadSpeed by peakDownloadSpeedState
    val peakUploadSpeedState = remember { mutableStateOf(0L) }
    var peakUploadSpeed by peakUploadSpeedState
    val serverNameState = remember { mutableStateOf("Unknown") }
    var serverName by serverNameState
    var serverCountry by remember { mutableStateOf("") }
    var networkType by remember { mutableStateOf("Unknown") }
    var ssid by remember { mutableStateOf("") }
    // Server chosen in the database, loaded asynchronously. It is the fallback label whenever no
    // live snapshot exists.
    var selectedServerName by remember { mutableStateOf<String?>(null) }
    // viewModel() scopes the view model to the hosting activity, so it outlives recompositions of
    // this screen.
    val statsViewModel: StatsViewModel = viewModel()
    // A null snapshot means the tracker holds no active session. Many effects below branch on
    // this.
    val snapshot by SessionStatsTracker.snapshot.collectAsState()
    val listState = rememberScrollState()
    val currentSessionRequester = remember { BringIntoViewRequester() }
    // Read at composition so its id can key the label effect further down.
    val lastEndedSession = statsViewModel.lastSession

    // Writes the server label from the database only while no snapshot exists, because a live
    // snapshot's serverName takes priority. The delegated snapshot is read when the check runs,
    // not when the effect started.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            val server = DBManager.stateDao.getSelectedServerName()
            selectedServerName = server
            if (!server.isNullOrBlank()) {
                val serverDetails = findSelectedServer(server)
                if (serverDetails != null && snapshot == null) {
                    serverName = serverDetails.name ?: server
                    serverCountry = serverDetails.countryCode ?: ""
                }
            }
        }
    }

    // Calls restoreStatsSnapshot on IO first, then reads the tracker's value after it returns.
    // That way the view model refresh sees whatever the call placed in the tracker.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            restoreStatsSnapshot()
        }
        statsViewModel.refresh(SessionStatsTracker.snapshot.value)
    }

    // Runs once the service has reported, says it is not running, and a snapshot still exists.
    // That combination calls recoveredAfterCrash, and the view model is then refreshed with no
    // ongoing session.
    LaunchedEffect(isRunning, snapshot?.sessionId, hasServiceStatus) {
        if (!hasServiceStatus || isRunning || snapshot == null) return@LaunchedEffect
        withContext(Dispatchers.IO) {
            recoveredAfterCrash()
        }
        statsViewModel.refresh(null)
    }

    // Keyed on context, so the receiver is registered once per context and torn down with the
    // effect.
    DisposableEffect(context) {
        val receiver = VpnStatusReceiver(
            isRunning = isRunningState,
            hasServiceStatus = hasServiceStatusState
        )
        // Only broadcasts with this exact action reach the receiver.
        val filter = IntentFilter("com.fast.voicevpn.VpnStatus")
        // Android 13 and later require an explicit export flag. Older versions use the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            context.registerReceiver(receiver, filter)
        }
        // Called after registration, so any status broadcast it triggers finds a registered
        // receiver.
        TProxyService.status(context)
        // As the last expression, this must return the DisposableEffectResult. It decides what
        // runs when the effect leaves composition.
        ReceiverDisposableEffect(context, receiver)
    }

    // Polls network type and SSID every two seconds for as long as the screen is composed. The
    // loop ends only when the composition cancels the coroutine.
    LaunchedEffect(Unit) {
        while (true) {
            val display = withContext(Dispatchers.IO) {
                resolveNetworkDisplay(context, networkStateHelper)
            }
            networkType = display.label
            ssid = display.ssid
            delay(2000)
        }
    }


    // Also fires on first composition, while isRunning is still false, giving an initial refresh.
    LaunchedEffect(isRunning) {
        if (!isRunning) {
            statsViewModel.refresh(SessionStatsTracker.snapshot.value)
        }
    }

    // Covers the case where the service reports running but the tracker has no snapshot in memory.
    // It restores, then refreshes from the tracker.
    LaunchedEffect(isRunning, snapshot?.sessionId) {
        if (!isRunning || snapshot != null) return@LaunchedEffect
        withContext(Dispatchers.IO) {
            restoreStatsSnapshot()
        }
        statsViewModel.refresh(SessionStatsTracker.snapshot.value)
    }

    // Keyed on session id rather than the whole snapshot, so it runs when a session starts or
    // ends, not on every byte update. Ending a session clears counters, speeds and peaks so the
    // next session does not inherit them.
    LaunchedEffect(snapshot?.sessionId) {
        val currentSnapshot = snapshot
        if (currentSnapshot == null) {
            isRunning = false
            lastRxBytes = null
            lastTxBytes = null
            currentDownloadSpeed = 0L
            currentUploadSpeed = 0L
            peakDownloadSpeed = 0L
            peakUploadSpeed = 0L
            // If the selected server is not loaded yet, the label is left unchanged. The effect
            // keyed on selectedServerName fills it later.
            val server = selectedServerName ?: return@LaunchedEffect
            serverName = server
            val serverDetails = withContext(Dispatchers.IO) {
                findSelectedServer(server)
            }
            serverCountry = serverDetails?.countryCode ?: ""
            return@LaunchedEffect
        }
        statsViewModel.refresh(currentSnapshot)
        serverName = currentSnapshot.serverName
        serverCountry = statsViewModel.resolveServerCountry(currentSnapshot.serverName).orEmpty()
        // Seeds the baseline with the snapshot's counters. The first speed is then measured from
        // this point, not from zero, which would show the whole session total as one burst.
        lastRxBytes = currentSnapshot.lastRxBytes
        lastTxBytes = currentSnapshot.lastTxBytes
        // Marks running as soon as a snapshot appears, without waiting for a status broadcast.
        isRunning = true
    }

    // Keyed on the whole snapshot, so it reruns on every snapshot change but returns at once while
    // a session is live.
    LaunchedEffect(selectedServerName, snapshot) {
        if (snapshot != null) return@LaunchedEffect
        val server = selectedServerName ?: return@LaunchedEffect
        val serverDetails = withContext(Dispatchers.IO) {
            findSelectedServer(server)
        }
        serverName = serverDetails?.name ?: server
        serverCountry = serverDetails?.countryCode ?: ""
    }

    // The speed is the counter difference between consecutive snapshots. For example, rx moving
    // from 1,000,000 to 1,250,000 gives a current download value of 250,000. If a counter drops,
    // such as 5,000 to 200, the delta is clamped to 0 rather than going negative. Peaks only grow
    // here and are reset only when the snapshot becomes null.
    LaunchedEffect(snapshot?.lastRxBytes, snapshot?.lastTxBytes) {
        val snap = snapshot ?: return@LaunchedEffect
        val prevRx = lastRxBytes
        val prevTx = lastTxBytes
        if (prevRx != null && prevTx != null) {
            val downloadDelta = (snap.lastRxBytes - prevRx).coerceAtLeast(0)
            val uploadDelta = (snap.lastTxBytes - prevTx).coerceAtLeast(0)
            currentDownloadSpeed = downloadDelta
            currentUploadSpeed = uploadDelta
            if (downloadDelta > peakDownloadSpeed) {
                peakDownloadSpeed = downloadDelta
            }
            if (uploadDelta > peakUploadSpeed) {
                peakUploadSpeed = uploadDelta
            }
        }
        lastRxBytes = snap.lastRxBytes
        lastTxBytes = snap.lastTxBytes
    }

    // With no live snapshot, labels the server from the most recent ended session, with its
    // country resolved through the view model.
    LaunchedEffect(lastEndedSession?.id, snapshot) {
        if (snapshot != null) return@LaunchedEffect
        val session = statsViewModel.lastSession ?: return@LaunchedEffect
        serverName = session.serverName
        serverCountry = statsViewModel.resolveServerCountry(session.serverName).orEmpty()
    }


    // Runs once for the initial flag value and scrolls the session card into view.
    LaunchedEffect(scrollToCurrentSession) {
        if (scrollToCurrentSession) {
            currentSessionRequester.bringIntoView()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back",
                            tint = colorResource(R.color.white)
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = colorResource(R.color.background)
                )
            )
        },
        containerColor = colorResource(R.color.background)
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = dimensionResource(R.dimen.padding))
                .verticalScroll(listState),
            verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.spacing_sections))
        ) {
            val usage = statsViewModel.usageSummary
            val longTermStats = statsViewModel.longTermStats
            val lastSession = statsViewModel.lastSession
            // Joins non-blank parts. For example, "Frankfurt" and "DE" give "Frankfurt · DE", only
            // a name gives just the name, and two blanks give "Unknown".
            val serverLabel = listOfNotNull(
                serverName.takeIf { it.isNotBlank() },
                serverCountry.takeIf { it.isNotBlank() }
            ).joinToString(" · ").ifBlank { "Unknown" }
            // For example, "Wi-Fi" with SSID "Home" gives "Wi-Fi – Home". Non-Wi-Fi networks have
            // an empty SSID and show the type alone.
            val networkLabel = if (ssid.isNotEmpty()) {
                "$networkType – $ssid"
            } else {
                networkType
            }
            val statusHeroStats = listOf(
                HeroStat(
                    title = "Shield",
                    value = "Routing via $serverLabel",
                    accent = colorResource(R.color.primary)
                ),
                HeroStat(
                    title = "Access",
                    value = "On $networkLabel",
                    accent = colorResource(R.color.vpn_connecting)
                )
            )

            HeroPanel(
                label = "Connection protection",
                headline = if (isRunning) "Protected—VPN active" else "Reconnect to stay safe",
                stats = statusHeroStats,
                subtitle = if (isRunning) {
                    "Encrypted tunnel on; identity masked and traffic shielded."
                } else {
                    "Real network exposed; identity and traffic may leak, and some services can block or restrict you."
                },
                subtitleColor = if (isRunning) {
                    colorResource(R.color.text_color).copy(alpha = 0.9f)
                } else {
                    colorResource(R.color.vpn_connecting)
                },
                actionLabel = if (isRunning) null else "Connect Now",
                onAction = if (isRunning) {
                    null
                } else {
                    // remember(context) keeps the same lambda across recompositions. If the
                    // context is not an Activity, both safe calls skip and nothing happens.
                    remember(context) {
                        {
                            val activity = context as? Activity
                            activity?.setResult(100)
                            activity?.finish()
                        }
                    }
                }
            )

            StatsCard(title = "STATUS") {
                VpnStatusRows(
                    networkLabel = networkLabel,
                    serverLabel = serverLabel,
                    isRunning = isRunningState
                )
            }

            // The title reads "LAST SESSION" only when nothing is live and the last session has an
            // end time. The bring-into-view requester is attached here, so this card is the scroll
            // target.
            StatsCard(
                title = if (snapshot == null && lastSession?.endedAt != null) {
                    "LAST SESSION"
                } else {
                    "CURRENT SESSION"
                },
                modifier = Modifier.bringIntoViewRequester(currentSessionRequester)
            ) {
                // Receives the speed holders rather than values, so it reads the latest speeds
                // when it recomposes.
                SessionStatsRows(
                    currentSnapshot = snapshot,
                    lastSession = lastSession,
                    viewModel = statsViewModel,
                    currentDownloadSpeed = currentDownloadSpeedState,
                    currentUploadSpeed = currentUploadSpeedState,
                    peakDownloadSpeed = peakDownloadSpeedState,
                    peakUploadSpeed = peakUploadSpeedState
                )
            }

            StatsCard(title = "USAGE SUMMARY") {
                UsageSummaryRows(usage)
            }

            StatsCard(title = "LONG-TERM STATS") {
                LongTermStatsRows(
                    longTermStats = longTermStats,
                    serverName = serverNameState
                )
            }

            Spacer(modifier = Modifier.height(dimensionResource(R.dimen.padding)))
        }
    }
}


/**
 * Passes everything straight to SectionCard.
 */
@Composable
fun StatsCard(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    SectionCard(
        title = title,
        modifier = modifier,
        content = content
    )
}

/**
 * Puts the label on the left and the value on the right. Only the value color can be overridden.
 */
@Composable
fun StatRow(
    label: String,
    value: String,
    valueColor: Color = colorResource(R.color.text_color)
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            color = colorResource(R.color.prime_light).copy(alpha = 0.75f),
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            text = value,
            color = valueColor,
            fontWeight = FontWeight.Normal,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * A common shape for stored and live sessions, used by the aggregation functions. durationMs
 * clamps to 0 if endedAt precedes startedAt.
 */
internal data class SessionSlice(
    val sessionId: Long?,
    val startedAt: Long,
    val endedAt: Long,
    val bytesUp: Long,
    val bytesDown: Long,
    val serverName: String,
    val networkType: String?
) {
    val durationMs: Long
        get() = (endedAt - startedAt).coerceAtLeast(0L)
}

/**
 * Counts the network as connected if it is validated or merely has internet capability. Transports
 * are checked in order (Wi-Fi, cellular, ethernet, VPN), so a network reporting both Wi-Fi and VPN
 * shows as Wi-Fi. A missing manager, network or capabilities gives "No Connection". Only Wi-Fi
 * carries an SSID, taken from the helper's state.
 */
internal fun resolveNetworkDisplay(
    context: Context,
    networkStateHelper: NetworkStateHelper
): NetworkDisplay {
    val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    val activeNetwork = connectivityManager?.activeNetwork
    val capabilities = connectivityManager?.getNetworkCapabilities(activeNetwork)
    return when {
        capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true ||
            capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true -> {
            when {
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ->
                    NetworkDisplay("Wi-Fi", networkStateHelper.state.wifi.orEmpty())
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true ->
                    NetworkDisplay("Mobile Data", "")
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true ->
                    NetworkDisplay("Ethernet", "")
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true ->
                    NetworkDisplay("VPN", "")
                else -> NetworkDisplay("Connected", "")
            }
        }
        else -> NetworkDisplay("No Connection", "")
    }
}

/**
 * Stored sessions without an end time are extended to now. The ongoing snapshot is appended only
 * when no stored row has the same id, so a session that is already persisted is not counted twice.
 * The snapshot slice ends at its lastUpdatedAt, not now.
 */
internal fun buildSessionSlices(
    sessions: List<Session>,
    ongoingSnapshot: SessionStatsTracker.Snapshot?
): List<SessionSlice> {
    val now = System.currentTimeMillis()
    val slices = mutableListOf<SessionSlice>()
    sessions.forEach { session ->
        slices.add(
            SessionSlice(
                sessionId = session.id,
                startedAt = session.startedAt,
                endedAt = session.endedAt ?: now,
                bytesUp = session.bytesUp,
                bytesDown = session.bytesDown,
                serverName = session.serverName.ifBlank { "Unknown" },
                networkType = parseNetworkType(session.extraJson)
            )
        )
    }
    if (ongoingSnapshot != null && slices.none { it.sessionId == ongoingSnapshot.sessionId }) {
        slices.add(
            SessionSlice(
                sessionId = ongoingSnapshot.sessionId,
                startedAt = ongoingSnapshot.startedAt,
                endedAt = ongoingSnapshot.lastUpdatedAt,
                bytesUp = ongoingSnapshot.lastTxBytes,
                bytesDown = ongoingSnapshot.lastRxBytes,
                serverName = ongoingSnapshot.serverName,
                networkType = ongoingSnapshot.networkType
            )
        )
    }
    return slices
}

/**
 * Each slice contributes bytes in proportion to how much of it falls inside the window. For
 * example, a 10:00–12:00 slice with 600 MB down, queried from 11:00, overlaps 1 of 2 hours, giving
 * 300 MB. The divisor is clamped to at least 1 to avoid division by zero. Each partial result is
 * truncated by toLong.
 */
private fun aggregateUsageInRange(
    slices: List<SessionSlice>,
    startMs: Long,
    endMs: Long
): UsageWindowTotals {
    var bytesDown = 0L
    var bytesUp = 0L
    var durationMs = 0L
    slices.forEach { slice ->
        val overlapStart = maxOf(slice.startedAt, startMs)
        val overlapEnd = minOf(slice.endedAt, endMs)
        val overlap = (overlapEnd - overlapStart).coerceAtLeast(0L)
        if (overlap <= 0L) return@forEach
        val sliceDuration = (slice.endedAt - slice.startedAt).coerceAtLeast(1L)
        val fraction = overlap.toDouble() / sliceDuration.toDouble()
        bytesDown += (slice.bytesDown * fraction).toLong()
        bytesUp += (slice.bytesUp * fraction).toLong()
        durationMs += overlap
    }
    return UsageWindowTotals(bytesDown, bytesUp, durationMs)
}

/**
 * The week window is today plus the six previous days, which is why the daily average divides by
 * 7. For example, 7 GB in that window gives 1 GB per day. The session average spans every slice,
 * including open ones measured to now.
 */
internal fun buildUsageSummary(slices: List<SessionSlice>): UsageSummary {
    val now = System.currentTimeMillis()
    val todayStart = startOfToday()
    val weekStart = startOfDaysAgo(6)
    val monthStart = startOfMonth()
    val todayTotals = aggregateUsageInRange(slices, todayStart, now)
    val weekTotals = aggregateUsageInRange(slices, weekStart, now)
    val monthTotals = aggregateUsageInRange(slices, monthStart, now)
    val weekTotalBytes = weekTotals.totalBytes
    val avgDaily = if (weekTotalBytes > 0L) weekTotalBytes / 7L else 0L
    val avgSession = if (slices.isNotEmpty()) slices.sumOf { it.durationMs } / slices.size else 0L
    return UsageSummary(
        todayDownload = todayTotals.bytesDown,
        todayUpload = todayTotals.bytesUp,
        todayDurationMs = todayTotals.durationMs,
        last7DaysBytes = weekTotals.totalBytes,
        avgPerDayBytes = avgDaily,
        avgSessionDurationMs = avgSession,
        thisMonthBytes = monthTotals.totalBytes
    )
}

/**
 * The most used server is chosen by total connected time, not bytes, and ties go to the first
 * group encountered. Network names are lowercased before grouping, so "WiFi" and "wifi" merge. The
 * 30-day figure counts whole sessions started in the last 30 calendar days, without prorating, and
 * always divides by 30. For example, 3 GB gives 100 MB per day. An empty list gives zeros and null
 * names.
 */
internal fun buildLongTermStats(slices: List<SessionSlice>): LongTermStats {
    val totalTime = slices.sumOf { it.durationMs }
    val totalBytes = slices.sumOf { it.bytesDown + it.bytesUp }
    val mostUsedServer = slices
        .groupBy { it.serverName }
        .maxByOrNull { entry -> entry.value.sumOf { it.durationMs } }
        ?.key
    val mostUsedNetwork = slices
        .filter { !it.networkType.isNullOrBlank() }
        .groupBy { it.networkType!!.lowercase(Locale.ROOT) }
        .mapValues { entry -> entry.value.sumOf { it.durationMs } }
        .maxByOrNull { it.value }
        ?.key
    val recentStart = startOfDaysAgo(29)
    val recentSessions = slices.filter { it.startedAt >= recentStart }
    val recentBytes = recentSessions.sumOf { it.bytesDown + it.bytesUp }
    val avgMonthlyUsage = recentBytes / 30L
    return LongTermStats(
        totalTimeMs = totalTime,
        totalBytes = totalBytes,
        mostUsedNetwork = formatNetworkLabel(mostUsedNetwork),
        mostUsedServer = mostUsedServer,
        avg30DayBytesPerDay = avgMonthlyUsage
    )
}

/**
 * Midnight at the start of the current day in the device's default time zone.
 */
private fun startOfToday(): Long {
    return Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}

/**
 * Moves back the given number of days, then truncates to midnight. For example, 6 called on a
 * Wednesday returns the previous Thursday at 00:00.
 */
private fun startOfDaysAgo(days: Int): Long {
    return Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, -days)
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}

/**
 * Midnight on the first day of the current month, in the default time zone.
 */
private fun startOfMonth(): Long {
    return Calendar.getInstance().apply {
        set(Calendar.DAY_OF_MONTH, 1)
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}

/**
 * Returns null for null or blank input, malformed JSON (caught by runCatching), or a missing or
 * blank networkType key.
 */
internal fun parseNetworkType(extraJson: String?): String? {
    if (extraJson.isNullOrBlank()) return null
    return runCatching {
        val obj = JSONObject(extraJson)
        obj.optString("networkType", "")
            .takeIf { it.isNotBlank() }
    }.getOrNull()
}

/**
 * Normalizes by lowercasing and trimming. For example, "WIFI" becomes "Wi-Fi", " cellular "
 * becomes "Mobile", and an unknown "satellite" becomes "Satellite". Blank or null input returns
 * null.
 */
internal fun formatNetworkLabel(raw: String?): String? {
    val normalized = raw?.lowercase(Locale.ROOT)?.trim().orEmpty()
    if (normalized.isBlank()) return null
    return when (normalized) {
        "wifi", "wi-fi", "wi_fi" -> "Wi-Fi"
        "mobile", "cellular" -> "Mobile"
        "ethernet" -> "Ethernet"
        "vpn" -> "VPN"
        "mobile data" -> "Mobile"
        else -> normalized.replaceFirstChar { it.titlecase(Locale.getDefault()) }
    }
}

/**
 * Hours do not wrap at 24. For example, 90,061,000 ms is 90,061 s, which formats as "25:01:01".
 */
@SuppressLint("DefaultLocale")
fun formatDuration(millis: Long): String {
    val seconds = millis / 1000
    val hours = seconds / 3600
    val minutes = (seconds % 3600) / 60
    val secs = seconds % 60
    return "%02d:%02d:%02d".format(hours, minutes, secs)
}

/**
 * Builds a new formatter on each call, using the device locale and default time zone.
 */
fun formatDateTime(millis: Long): String {
    return SimpleDateFormat("MMM d, HH:mm", Locale.getDefault()).format(Date(millis))
}

/**
 * Uses binary 1024 steps and the largest unit that reaches 1. For example, 1536 gives "1.5 KB" and
 * 1023 gives "1023 B". String.format uses the default locale, so the decimal separator can vary.
 */
@SuppressLint("DefaultLocale")
fun formatBytes(bytes: Long): String {
    val kb = bytes / 1024.0
    val mb = kb / 1024.0
    val gb = mb / 1024.0
    return when {
        gb >= 1.0 -> String.format("%.1f GB", gb)
        mb >= 1.0 -> String.format("%.1f MB", mb)
        kb >= 1.0 -> String.format("%.1f KB", kb)
        else -> "$bytes B"
    }
}

/**
 * Converts to bits and uses decimal 1000 steps. For example, 125,000 bytes per second is 1,000,000
 * bits, giving "1.0 Mbps", and 100 gives "800 bps".
 */
@SuppressLint("DefaultLocale")
fun formatBitrate(bytesPerSecond: Long): String {
    val bits = bytesPerSecond * 8
    val kbits = bits / 1000.0
    val mbits = kbits / 1000.0
    return when {
        mbits >= 1.0 -> String.format("%.1f Mbps", mbits)
        kbits >= 1.0 -> String.format("%.1f Kbps", kbits)
        else -> "$bits bps"
    }
}
