/*
 * Builds the main VPN screen and ties it to system connectivity, in-app broadcast actions and the
 * local database. A validated-internet network callback writes into shared offline state and an
 * outage timestamp; a timer effect keyed on that timestamp re-probes reachability after 45 seconds
 * and, while the VPN runs, raises a server-problem notification with the stored server name. A
 * startup effect loads the stored server name and the server list on IO and selects the server
 * whose name matches. Remembered flags decide which bottom sheets show, and screen width picks a
 * permanent or a modal drawer, both around the same content. openExternalGameQuiz opens a URL and,
 * only when the launch succeeds, computes a credit delta and toasts the result.
 */
package com.fast.voicevpn.component

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.annotation.RequiresPermission
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.PermanentDrawerSheet
import androidx.compose.material3.PermanentNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import com.fast.voicevpn.R
import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.db.dao.CreditEventDao
import com.fast.voicevpn.db.entity.Server
import com.fast.voicevpn.helper.NetworkAvailabilityHelper
import com.fast.voicevpn.notifications.ServerSwitchNotificationService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Suppress("ObsoleteNavigationDrawerApi")
@RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
@Composable
fun MainScreen(
    isRunning: Boolean,
    onToggleVpn: () -> Unit,
    onServerChanged: () -> Unit,
    onStatsClick: (Boolean) -> Unit = {},
    notificationPermissionGranted: Boolean = true,
    onEnableNotificationsClick: () -> Unit = {}
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // A width of 840 dp or more selects the permanent drawer layout; 839 dp or less gets the modal
    // drawer.
    val isTablet = configuration.screenWidthDp >= 840
    // Several states are kept as State objects as well as delegated vars, because the objects
    // themselves are handed to helpers such as MainScreenContent, the network callback and the
    // broadcast receiver, which read or write them directly.
    val showServersSheetState = remember { mutableStateOf(false) }
    var showServersSheet by showServersSheetState
    val selectedServerState = remember { mutableStateOf<Server?>(null) }
    var selectedServer by selectedServerState
    val isConnecting = remember { mutableStateOf(false) }
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val stateDao = remember { DBManager.stateDao }
    val serverDao = remember { DBManager.serverDao }

    val creditEventDao = remember { DBManager.creditEventDao }

    var isServerPickerOpen by remember { mutableStateOf(false) }
    var servers by remember { mutableStateOf(listOf<Server>()) }
    var isLoadingServers by remember { mutableStateOf(true) }
    val isOfflineState = remember { mutableStateOf(false) }
    var isOffline by isOfflineState
    // Zero or less means no outage is being timed; any other value is the start time in
    // milliseconds that the timer loop measures from, and changing it restarts that loop.
    val offlineSinceState = remember { mutableLongStateOf(0L) }
    var offlineSince by offlineSinceState
    val showBugReportSheetState = remember { mutableStateOf(false) }
    var showBugReportSheet by showBugReportSheetState
    val showFeedbackSheetState = remember { mutableStateOf(false) }
    var showFeedbackSheet by showFeedbackSheetState

    // remember keeps one flow across recompositions so collection is not restarted; the balance
    // reads 0 until the flow first emits.
    val balance = remember { creditEventDao.observeLatestBalance() }.collectAsState(initial = 0)

    DisposableEffect(Unit) {

        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)

        val callback = MainScreenNetworkCallback(offlineSinceState, isOfflineState)

        // Requiring validated internet makes the callback track only networks that passed
        // connectivity validation, not merely connected ones.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build()


        // If the service lookup returns null, no callback is registered and the disposable is
        // built with null.
        connectivityManager?.registerNetworkCallback(request, callback)


        // Returned as this effect's disposal result, so its cleanup runs when MainScreen leaves
        // the composition.
        NetworkCallbackDisposable(connectivityManager, callback)
    }

    // Keyed on isRunning so the receiver, which keeps the value it was built with, is rebuilt
    // with the current state.
    DisposableEffect(isRunning) {
        val receiver = MainScreenVpnActionReceiver(scope, isRunning, onToggleVpn, serverDao, onServerChanged, selectedServerState)
        val filter = IntentFilter().apply {
            addAction("com.fast.voicevpn.ACTION_RECONNECT_VPN")
            addAction("com.fast.voicevpn.ACTION_DISCONNECT_VPN")
        }
        // From API 33 an exported flag is required; RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps from reaching this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        // Unregistering in the same effect run means a change of isRunning swaps the old receiver
        // for a new one, never leaving two registered.
        onDispose { context.unregisterReceiver(receiver) }
    }


    // The loop below outlives recompositions, so it reads the running state through this.
    val currentIsRunning by rememberUpdatedState(isRunning)

    // After 45 s offline, re-check reachability and report the current server if still unreachable.
    LaunchedEffect(offlineSince) {
        // No outage is timed, so the effect ends here until offlineSince changes again.
        if (offlineSince <= 0L) return@LaunchedEffect
        while (true) {
            delay(1_000)
            // With offlineSince at 10_000 ms, the probe first runs once the clock reaches 55_000
            // ms; until then the else branch keeps the offline flag false so short drops are not
            // shown.
            if (System.currentTimeMillis() - offlineSince >= 45_000) {
                val reachable = NetworkAvailabilityHelper.canReachInternet(2_000)
                isOffline = !reachable
                if (reachable) {
                    offlineSince = 0L
                    break
                }
                // When the VPN is stopped or no name is loaded, the loop keeps running and
                // re-probes every second while the internet stays unreachable.
                if (currentIsRunning) {
                    val name = withContext(Dispatchers.IO) { CurrentServerNameLoader(stateDao).load() }
                    if (name != null) {
                        ServerSwitchNotificationService.showServerProblemNotification(context, name)
                        // Clearing the timestamp ends the loop, and because it is the effect key,
                        // the relaunched effect stops at the guard above.
                        offlineSince = 0L
                        break
                    }
                }
            } else {
                isOffline = false
            }
            // Leaves the loop whenever the outage timestamp has been cleared.
            if (offlineSince == 0L) break
        }
    }

    LaunchedEffect(Unit) {
        // The stored name is read first so it can be matched against the freshly loaded list.
        val state = withContext(Dispatchers.IO) { CurrentServerNameLoader(stateDao).load() }
        isLoadingServers = true
        val allServers = withContext(Dispatchers.IO) { ServerListLoader(serverDao).load() }
        // A null stored name leaves the selection untouched; a name with no matching server sets
        // it to null.
        if (state != null) selectedServer = allServers.firstOrNull { it.name == state }
        servers = allServers
        isLoadingServers = false
    }

    if (showServersSheet) {
        // Picking a server with id 0 clears the selection and saves an empty name; the save is
        // launched on IO without waiting, so onServerChanged can run before it completes.
        ServersBottomSheet(
            servers = servers,
            isLoading = isLoadingServers,
            onServerSelected = { server ->
                isServerPickerOpen = false
                selectedServer = if (server.id == 0L) null else server
                val name = selectedServer?.name.orEmpty()
                scope.launch(Dispatchers.IO) { SelectedServerNameSaver(stateDao, name).save() }
                onServerChanged()
                showServersSheet = false
            },
            onDismiss = { showServersSheet = false }
        )
    }

    if (showBugReportSheet) {
        val containerColor = colorResource(id = R.color.background)
        val contentColor = colorResource(id = R.color.text_color)
        val bugSheetState =
            rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { showBugReportSheet = false },
            sheetState = bugSheetState,
            containerColor = containerColor,
            contentColor = contentColor
        ) {
            // The sheet opens fully expanded and its content fills 80% of the available height.
            BugsReportBottomSheet(modifier = Modifier.fillMaxHeight(0.8f),
                onDismiss = { showBugReportSheet = false })
        }
    }

    if (showFeedbackSheet) {
        val containerColor = colorResource(id = R.color.background)
        val contentColor = colorResource(id = R.color.text_color)
        val feedbackSheetState =
            rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { showFeedbackSheet = false },
            sheetState = feedbackSheetState,
            containerColor = containerColor,
            contentColor = contentColor
        ) {
            FeedbackBottomSheet(modifier = Modifier.fillMaxHeight(0.8f),
                onDismiss = { showFeedbackSheet = false })
        }
    }
    // Declared locally so both drawer branches render identical content with the same shared
    // state.
    @Composable
    fun content() =  MainScreenContent(isTablet,scope,drawerState,context,balance, notificationPermissionGranted,onEnableNotificationsClick,
        isRunning,isOfflineState,onToggleVpn,onStatsClick,selectedServerState,isConnecting,showServersSheetState,creditEventDao)

    // The permanent drawer on tablets has no open or closed state to change, so closing is only
    // launched for the modal drawer.
    fun closeDrawerIfNeeded() {
        if (!isTablet) {
            scope.launch { drawerState.close() }
        }
    }

    if (isTablet) PermanentNavigationDrawer(drawerContent = {
            PermanentDrawerSheet(drawerContainerColor = colorResource(id = R.color.background)) {
                // Content is called on the PermanentDrawerSheetContent instance, which gets the
                // close callback and the two sheet flags.
                with(PermanentDrawerSheetContent(::closeDrawerIfNeeded, showBugReportSheetState, showFeedbackSheetState)) { Content() }
            }
        }) { content() }
    else ModalNavigationDrawer(
        drawerContent = {
            SettingsDrawer(
                onOpenBugReport = {
                    closeDrawerIfNeeded()
                    showBugReportSheet = true
                },
                onOpenFeedback = {
                    closeDrawerIfNeeded()
                    showFeedbackSheet = true
                }
            )
        },
        drawerState = drawerState
    ) { content() }
}

/**
 * Opens url in an external viewer and, only on success, computes a credit delta on IO from origin
 * and achievementMetric.
 */
fun openExternalGameQuiz(
    context: Context,
    scope: CoroutineScope,
    creditEventDao: CreditEventDao,
    url: String,
    origin: String,
    achievementMetric: String
)
{
    // A failed launch, such as no app able to handle the URL, is caught and shown as a toast
    // instead of crashing.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }.onFailure {
        Toast.makeText(
            context,
            context.getString(R.string.toast_no_browser_found),
            Toast.LENGTH_SHORT
        ).show()
    }.onSuccess {
        // The credit work runs in the caller's scope, so if that scope is cancelled first, no
        // toast appears.
        scope.launch {
            val delta = withContext(Dispatchers.IO) {
                creditDelta(creditEventDao,origin,context,achievementMetric)
            }
            // Only a positive delta counts as a new reward; zero or a negative value gets the
            // already-rewarded message.
            val toastRes = if (delta > 0) {
                R.string.toast_game_quiz_rewarded
            } else {
                R.string.toast_game_quiz_already_rewarded
            }
            Toast.makeText(context, context.getString(toastRes), Toast.LENGTH_SHORT).show()
        }
    }
}
