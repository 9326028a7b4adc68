/*
 * MainActivity shows the Compose main screen and turns the VPN on or off through TProxyService. A
 * button press goes to onToggleButtonClick, which checks the proxy mode, notification permission
 * and VPN consent. It then calls toggleVpnService, which picks a server from the database, checks
 * the subscription or credit balance (falling back to ads), starts the service and pings. A
 * broadcast receiver, registered from onStart to onStop, keeps isRunning in step with the
 * service's start, stop and status broadcasts. A stop that follows a running state counts toward
 * the feedback prompt, whose progress is kept in stateDao.
 */
package com.fast.voicevpn.activity

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.fast.voicevpn.R
import com.fast.voicevpn.Settings
import com.fast.voicevpn.ads.AdsProvider
import com.fast.voicevpn.component.FeedbackBottomSheet
import com.fast.voicevpn.component.MainScreen
import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.db.entity.Server
import com.fast.voicevpn.helper.DialoguesHelper
import com.fast.voicevpn.helper.EdgeToEdgeHelper
import com.fast.voicevpn.helper.HttpHelper
import com.fast.voicevpn.notifications.NotificationHelper
import com.fast.voicevpn.service.TProxyService
import com.fast.voicevpn.ui.VoiceVpnTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    // --- Properties ---
    private val settings by lazy { Settings(applicationContext) }
    /**
     * Read lazily on first use; every call through it in this class runs inside a Dispatchers.IO
     * coroutine.
     */
    private val stateDao by lazy { DBManager.stateDao }

    // --- Compose state ---
    var isRunning by mutableStateOf(false)
        /**
         * Only the broadcast receiver writes this; being mutableStateOf, each change recomposes
         * MainScreen.
         */
        private set
    /**
     * Holds isRunning as it was just before the latest start or stop broadcast, so a stop counts
     * toward feedback only if the VPN was actually running.
     */
    private var wasRunning = false
    /**
     * Refreshed in onCreate, onStart and the permission callback, and passed to MainScreen for its
     * enable-notifications action.
     */
    private var notificationPermissionGranted by mutableStateOf(false)
    /**
     * While true, setContent composes the feedback ModalBottomSheet above MainScreen.
     */
    private var showFeedbackSheet by mutableStateOf(false)
    // True only while a permission request started by a connect attempt is pending.
    private var connectAfterPermission = false

    // --- Activity Result APIs ---
    private val permissionPrefs: SharedPreferences by lazy {
        // Stores the "notif_requested" flag. It tells apart a first request from one where the
        // system dialog would no longer appear.
        getSharedPreferences("permission_prefs", Context.MODE_PRIVATE)
    }

    /**
     * Activity result launchers must be registered before the activity is started, so they are
     * created as fields.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        notificationPermissionGranted = granted
        if (granted) {
            // Hands notification setup to NotificationHelper again, this time with the permission
            // granted.
            NotificationHelper.onAppOpen(this)
            // A grant resumes the connect attempt the user began, now passing the permission
            // check. A request from the banner connects nothing.
            if (connectAfterPermission) onToggleButtonClick()
        } else {
            Toast.makeText(this, "Notifications are required to keep the VPN running. Please enable them to connect.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Result of the system VPN consent screen. On RESULT_OK it goes straight to toggleVpnService,
     * because the permission checks already passed before consent was requested.
     */
    private val vpnLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == RESULT_OK) {
            toggleVpnService()
        }
    }

    /**
     * A result code of 100 from the launched StatsActivity runs the full toggle flow, as if the
     * button were pressed; any other code does nothing.
     */
    internal val statsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == 100) {
            onToggleButtonClick()
        }
    }

    // --- Broadcast Receiver ---
    private val vpnServiceEventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context == null || intent == null) return
            when (intent.action) {
                "com.fast.voicevpn.VpnStatus" -> {
                    // Overwrites the state with the reported value, defaulting to false if the
                    // extra is missing, and leaves wasRunning untouched.
                    isRunning = intent.getBooleanExtra("isRunning", false)
                }
                "com.fast.voicevpn.VpnStart" -> {
                    wasRunning = isRunning
                    isRunning = true
                }
                "com.fast.voicevpn.VpnStop" -> {
                    wasRunning = isRunning
                    isRunning = false
                    // A repeated stop broadcast while already stopped leaves wasRunning false, so
                    // it does not count as a finished session.
                    if (wasRunning) {
                        checkAndShowFeedbackPrompt()
                    }
                }
            }
        }
    }

    // --- Lifecycle Methods ---
    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EdgeToEdgeHelper.apply(this)
        updateNotificationPermissionState()
        // Ads are initialized here, before any connect attempt can call showAds.
        AdsProvider.getInstance().initialize(this)
        NotificationHelper.onAppOpen(this)
        handleIntent(intent)

        setContent {
            VoiceVpnTheme {
                // Dismissing by swipe or outside tap only hides the sheet; only the sheet's own
                // onDismiss marks the prompt as shown in the database.
                if (showFeedbackSheet) {
                    val sheetBackgroundColor = colorResource(id = R.color.background)
                    val sheetContentColor = colorResource(id = R.color.text_color)
                    // With skipPartiallyExpanded the sheet opens fully rather than stopping at
                    // half height.
                    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

                    ModalBottomSheet(
                        onDismissRequest = { showFeedbackSheet = false },
                        sheetState = sheetState,
                        containerColor = sheetBackgroundColor,
                        contentColor = sheetContentColor
                    ) {
                        FeedbackBottomSheet(
                            modifier = Modifier.fillMaxHeight(0.8f),
                            onDismiss = {
                                showFeedbackSheet = false
                                lifecycleScope.launch(Dispatchers.IO) { stateDao.setFeedbackPromptShown() }
                            }
                        )
                    }
                }

                // onServerChanged only pushes a new config while connected; when stopped, the next
                // start reads the selected server from the database.
                MainScreen(
                    isRunning = isRunning,
                    onToggleVpn = { onToggleButtonClick() },
                    onServerChanged = { if (isRunning) TProxyService.newConfig(this) },
                    onStatsClick = { shouldScrollToSession ->
                        val intent = Intent(this, StatsActivity::class.java)
                        intent.putExtra("scrollToCurrentSession", shouldScrollToSession)
                        statsLauncher.launch(intent)
                    },
                    notificationPermissionGranted = notificationPermissionGranted,
                    onEnableNotificationsClick = { handleEnableNotifications() }
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // Notifications or other callers can pass "open_credits_screen" = true to open
        // CreditsActivity on top. This works both at launch and through onNewIntent.
        if (intent?.getBooleanExtra("open_credits_screen", false) == true) {
            startActivity(Intent(this, CreditsActivity::class.java))
        }
    }

    override fun onStart() {
        super.onStart()
        updateNotificationPermissionState()
        // The receiver only listens while the activity is started, so broadcasts sent while it is
        // stopped are missed. isRunning can therefore be stale until a new broadcast arrives.
        val filter = IntentFilter().apply {
            addAction("com.fast.voicevpn.VpnStart")
            addAction("com.fast.voicevpn.VpnStop")
            addAction("com.fast.voicevpn.VpnStatus")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this
            // app.
            registerReceiver(vpnServiceEventReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(vpnServiceEventReceiver, filter)
        }
        // Asks the service for its state after the receiver is registered, so a VpnStatus
        // broadcast sent in reply would reach it.
        TProxyService.status(this)
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(vpnServiceEventReceiver)
    }

    // --- Logic ---
    internal fun onToggleButtonClick() {
        // Only tun2socks mode without transparent proxy uses VpnService, so only that mode needs
        // notification permission and VPN consent; every other mode toggles directly.
        if (settings.tun2socks && !settings.transparentProxy) {
            // False means a dialog is now showing. If permission is granted, the connect resumes
            // from the notificationPermission callback via connectAfterPermission.
            if (!promptNotificationPermissionIfNeeded()) return
            // prepare returns null when the user has already given VPN consent to this app.
            val intent = VpnService.prepare(this)
            if (intent == null) {
                toggleVpnService()
            } else {
                vpnLauncher.launch(intent)
            }
        } else {
            toggleVpnService()
        }
    }

    internal fun toggleVpnService() {
        // Stopping needs no server or credit checks.
        if (isRunning) {
            TProxyService.stop(applicationContext)
        } else {
            lifecycleScope.launch(Dispatchers.IO) {
                var serverToConnect: Server? = null
                // If the selected name is empty or no longer matches a stored server, a fallback
                // is chosen. getFirstExcluding skips the last used server, getFirst is tried when
                // that yields null, and the pick is saved as the new selection.
                val selectedServerName = stateDao.getSelectedServerName()
                if (!selectedServerName.isNullOrEmpty()) {
                    serverToConnect = DBManager.serverDao.findByName(selectedServerName)
                }
                if (serverToConnect == null) {
                    // Fall back to another server and remember it as the selected one
                    val lastUsedServerName = stateDao.getLastUsedServerName()
                    serverToConnect = if (lastUsedServerName != null) {
                        DBManager.serverDao.getFirstExcluding(lastUsedServerName)
                    } else {
                        DBManager.serverDao.getFirst()
                    }
                    if (serverToConnect == null) {
                        serverToConnect = DBManager.serverDao.getFirst()
                    }
                    serverToConnect?.let { stateDao.setSelectedServerName(it.name) }
                }
                // No server at all leads to the update-required dialog, shown on the main thread
                // because it is UI.
                if (serverToConnect == null) {
                    withContext(Dispatchers.Main) { DialoguesHelper.showUpdateRequiredDialog(this@MainActivity) }
                    return@launch
                }
                val subscriptionEndDate = DBManager.stateDao.getSubscriptionUntilDate()
                // The end date is in epoch milliseconds. Any value not after now, including 0,
                // means no subscription, so the credit balance decides.
                val hasActiveSubscription = subscriptionEndDate > System.currentTimeMillis()
                if (!hasActiveSubscription) {
                    val lastCreditEvent = DBManager.creditEventDao.getLastEvent()
                    // A missing credit event counts as balance 0. A successful ad calls
                    // toggleVpnService again, which repeats the server lookup and all checks from
                    // the start.
                    if ((lastCreditEvent?.balanceAfter ?: 0) <= 0) {
                        withContext(Dispatchers.Main) {
                            AdsProvider.getInstance().showAds(this@MainActivity, isForConnection = true) { success ->
                                if (success) toggleVpnService() else Toast.makeText(this@MainActivity, "Insufficient credits to connect", Toast.LENGTH_SHORT).show()
                            }
                        }
                        return@launch
                    }
                }
                TProxyService.start(applicationContext, check = false)
                ping()
            }
        }
    }

    /**
     * Returns without measuring unless isRunning is already true, and isRunning only changes
     * through the broadcast receiver.
     */
    private fun ping() {
        if (!isRunning) return
        // The flag passed is true when transparent proxy is off. The callback's delay value is
        // shown as the toast text.
        HttpHelper(lifecycleScope, settings).measureDelay(settings.transparentProxy.not()) { delay ->
            Toast.makeText(this@MainActivity, delay, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns true when the caller may continue: below API 33 there is no runtime notification
     * permission, or it is already granted.
     */
    private fun promptNotificationPermissionIfNeeded(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        val hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        if (hasPermission) return true
        val requestedBefore = permissionPrefs.getBoolean("notif_requested", false)
        val shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)
        // Not asked before gives requestedBefore false, so the system prompt is launched. If asked
        // before and the rationale flag is now false, the system dialog would not appear, so app
        // notification settings open instead.
        DialoguesHelper.showNotificationRequiredDialog(this,
            onEnableNow = {
                permissionPrefs.edit().putBoolean("notif_requested", true).apply()
                connectAfterPermission = true
                if (requestedBefore && !shouldShow) openNotificationSettings() else notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            },
            onLater = { Toast.makeText(this, "Notifications are required to keep the VPN running. Please enable them to connect.", Toast.LENGTH_LONG).show() }
        )
        return false
    }

    private fun openNotificationSettings() {
        // Does nothing below API 33, where this permission flow does not apply.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val intent = Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply { putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName) }
        startActivity(intent)
    }

    private fun updateNotificationPermissionState() {
        notificationPermissionGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else true
    }

    internal fun handleEnableNotifications() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val requestedBefore = permissionPrefs.getBoolean("notif_requested", false)
        val shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)
        // Requests from the banner clear the flag, so a grant only updates state and starts no
        // connection.
        connectAfterPermission = false
        permissionPrefs.edit().putBoolean("notif_requested", true).apply()
        if (requestedBefore && !shouldShow) openNotificationSettings() else notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun checkAndShowFeedbackPrompt() {
        lifecycleScope.launch(Dispatchers.IO) {
            // Once the prompt is marked shown, it never appears again.
            if (stateDao.hasFeedbackPromptBeenShown()) return@launch
            val laterDate = stateDao.getFeedbackPromptLaterTimestamp()
            // After "later", stops within 7 days (604,800,000 ms) return before the session count
            // is incremented. For example, tapping later 3 days ago leaves the count unchanged.
            if (laterDate > 0) {
                if (System.currentTimeMillis() - laterDate < 7 * 24 * 60 * 60 * 1000L) return@launch
            }
            stateDao.incrementSuccessfulSessionCount()
            // From the third counted session onward, every counted stop shows the prompt until it
            // is marked shown or postponed with "later".
            if (stateDao.getSuccessfulSessionCount() >= 3) {
                withContext(Dispatchers.Main) {
                    // The activity may have finished while the IO work ran, and showing a dialog
                    // on it then would fail.
                    if (!isFinishing && !isDestroyed) {
                        DialoguesHelper.showFeedbackPromptDialog(this@MainActivity,
                            onShareFeedback = { showFeedbackSheet = true },
                            onLater = { lifecycleScope.launch(Dispatchers.IO) { stateDao.setFeedbackPromptLaterTimestamp(System.currentTimeMillis()) } }
                        )
                    }
                }
            }
        }
    }
}
