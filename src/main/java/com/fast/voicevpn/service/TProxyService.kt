/*
 * Runs the app's VPN as an Android VpnService. The companion turns start, stop, status and
 * new-config requests into intents for the service, and the instance handles them off the main
 * thread. To connect, it builds an Xray configuration from the selected server and starts the Xray
 * core. It then either enables a transparent proxy or establishes a TUN device that it hands to
 * the native tun2socks library. After that it sets a credit-based time allowance, posts the
 * foreground notification, opens a session record and starts billing, stats, slow-server and
 * duration jobs, all on one IO coroutine scope. stopVPN tears these down, closes the session,
 * tunnel and core, and broadcasts the new state, and static callers reach the live instance
 * through the companion's service reference.
 */
package com.fast.voicevpn.service

import XrayCore.XrayCore
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.Process
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.fast.voicevpn.R
import com.fast.voicevpn.Settings
import com.fast.voicevpn.activity.MainActivity
import com.fast.voicevpn.analytics.ConnectionAnalytics
import com.fast.voicevpn.db.DBManager
import com.fast.voicevpn.db.entity.Server
import com.fast.voicevpn.dto.XrayConfig
import com.fast.voicevpn.helper.ConfigHelper
import com.fast.voicevpn.helper.FileHelper
import com.fast.voicevpn.helper.LinkHelper
import com.fast.voicevpn.helper.TransparentProxyHelper
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The system keeps one instance of this service, and the companion reaches it through the service
 * field while it exists.
 */
class TProxyService : VpnService() {

    companion object {
        /**
         * The connecting and the connected notifications share this id, so posting the second one
         * replaces the first.
         */
        internal const val VPN_SERVICE_NOTIFICATION_ID = 1
        /**
         * Distinct request codes keep the open-app and stop PendingIntents from overwriting each
         * other.
         */
        private const val OPEN_MAIN_ACTIVITY_ACTION_ID = 2
        private const val STOP_VPN_SERVICE_ACTION_ID = 3
        /**
         * Set in onCreate and cleared in onDestroy. While it is null, isRunning returns false,
         * stats returns null and stop commands are dropped.
         */
        private var service: TProxyService? = null

        /**
         * A one-shot flag. startVPN reads it, clears it straight away and passes it as
         * freeRestore, so it applies only to the next connection. It is volatile because it can be
         * written from threads other than the service's IO workers.
         */
        @Volatile
        var freeNextVpnStart: Boolean = false

        /**
         * The load is tried once per process, on first read. A failure is logged with the device
         * ABIs and cached as false, so later starts skip the tunnel without trying to load the
         * library again.
         */
        private val nativeLibLoaded: Boolean by lazy {
            try {
                System.loadLibrary("hev-socks5-tunnel")
                true
            } catch (error: UnsatisfiedLinkError) {
                val abis = Build.SUPPORTED_ABIS.joinToString()
                val abis32 = Build.SUPPORTED_32_BIT_ABIS.joinToString()
                val abis64 = Build.SUPPORTED_64_BIT_ABIS.joinToString()
                Log.e(
                    "TProxyService",
                    "Failed to load native library hev-socks5-tunnel ABIs=$abis 32bit=$abis32 64bit=$abis64",
                    error
                )
                // The reporting is wrapped in runCatching so that a Crashlytics failure cannot
                // turn a handled link error into a crash.
                runCatching {
                    val crashlytics = FirebaseCrashlytics.getInstance()
                    crashlytics.setCustomKey("supportedAbis", Build.SUPPORTED_ABIS.joinToString())
                    crashlytics.setCustomKey("supported32BitAbis", Build.SUPPORTED_32_BIT_ABIS.joinToString())
                    crashlytics.setCustomKey("supported64BitAbis", Build.SUPPORTED_64_BIT_ABIS.joinToString())
                    crashlytics.recordException(error)
                }
                false
            }
        }

        /**
         * This and is32BitOnlyDevice are used only to choose the user-facing message when the
         * native library is missing.
         */
        private val isArm64Device: Boolean by lazy {
            Build.SUPPORTED_64_BIT_ABIS.any { it.equals("arm64-v8a", ignoreCase = true) }
        }

        private val is32BitOnlyDevice: Boolean by lazy {
            Build.SUPPORTED_64_BIT_ABIS.isEmpty() && Build.SUPPORTED_32_BIT_ABIS.isNotEmpty()
        }

        private val is64BitProcess: Boolean by lazy { Process.is64Bit() }

        /**
         * A process-wide flag. It is cleared after XrayCore throws UnsatisfiedLinkError, and from
         * then on startXray and stopXray skip the core completely.
         */
        private var xrayLibAvailable: Boolean = true

        /**
         * Reports the live instance's isActive, so in transparent-proxy mode it follows the helper
         * rather than the isRunning field.
         */
        fun isRunning(): Boolean =
            service?.isActive ?: false

        /**
         * Returns null when there is no instance, when the native library is not loaded, or when
         * the native query throws.
         */
        val stats: LongArray?
            get() = service?.safeGetStats()

        fun start(context: Context, check: Boolean) {
            // prepare returns a non-null intent while user consent is still missing. With check
            // set, the start is abandoned and reported instead of launching a service that cannot
            // build a tunnel; with check false, consent is assumed.
            if (check && VpnService.prepare(context) != null) {
                Log.e("TProxyService", "Can't start: VpnService#prepare(): needs user permission")
                val crashlytics = FirebaseCrashlytics.getInstance()
                crashlytics.recordException(
                    Exception("Can't start: VpnService#prepare(): needs user permission")
                )
                return
            }
            // Start is sent as a foreground-service start, which obliges the service to call
            // startForeground soon afterwards. ensureForegroundWhileStarting posts the connecting
            // notification for that purpose.
            startCommand(context, START_VPN_SERVICE_ACTION_NAME, foreground = true)
        }

        fun stop(context: Context, foreground: Boolean = false) {
            startCommand(context, STOP_VPN_SERVICE_ACTION_NAME, foreground)
        }

        fun status(context: Context) {
            startCommand(context, STATUS_VPN_SERVICE_ACTION_NAME)
        }

        fun newConfig(context: Context) {
            startCommand(context, NEW_CONFIG_SERVICE_ACTION_NAME)
        }

        private fun startCommand(
            context: Context,
            action: String,
            foreground: Boolean = false
        ) {
            // Sending a stop intent would create a service instance only to stop it again. With no
            // instance there is nothing to stop, so the command is dropped.
            if (action == STOP_VPN_SERVICE_ACTION_NAME && service == null) {
                Log.i("TProxyService", "Ignoring stop command because service is not running")
                return
            }

            val intent = Intent(context, TProxyService::class.java)
                .setAction(action)

            try {
                if (foreground) {
                    ContextCompat.startForegroundService(context, intent)
                } else {
                    context.startService(intent)
                }
            } catch (error: IllegalStateException) {
                Log.e("TProxyService", "Unable to start service for action $action", error)
                runCatching {
                    FirebaseCrashlytics.getInstance().recordException(error)
                }
                if (!foreground) {
                    runCatching {
                        ContextCompat.startForegroundService(context, intent)
                    }.onFailure {
                        Log.e("TProxyService", "Retrying startForegroundService failed for $action", it)
                        runCatching { FirebaseCrashlytics.getInstance().recordException(it) }
                    }
                }
            }
        }

        const val PKG_NAME = "com.fast.voicevpn"
        const val START_VPN_SERVICE_ACTION_NAME = "$PKG_NAME.VpnStart"
        const val STOP_VPN_SERVICE_ACTION_NAME = "$PKG_NAME.VpnStop"
        const val STATUS_VPN_SERVICE_ACTION_NAME = "$PKG_NAME.VpnStatus"
        const val NEW_CONFIG_SERVICE_ACTION_NAME = "$PKG_NAME.NewConfig"
        const val NETWORK_UPDATE_SERVICE_ACTION_NAME = "$PKG_NAME.NetworkUpdate"
    }

    /**
     * These JNI entry points come from hev-socks5-tunnel and can be called only after
     * nativeLibLoaded has succeeded.
     */
    private external fun TProxyStartService(configPath: String, fd: Int)

    private external fun TProxyStopService()

    /**
     * The returned counters are read with index 1 as transmitted bytes and index 3 as received
     * bytes wherever this class uses them.
     */
    private external fun TProxyGetStats(): LongArray

    internal val notificationManager: NotificationManager by lazy {
        getSystemService(NotificationManager::class.java)
    }

    private val connectivityManager: ConnectivityManager by lazy {
        getSystemService(ConnectivityManager::class.java)
    }

    private val settings by lazy { Settings(applicationContext) }

    internal val transparentProxyHelper by lazy { TransparentProxyHelper(this, settings) }

    internal val connectionAnalytics by lazy { ConnectionAnalytics(applicationContext) }

    /**
     * The SupervisorJob keeps one failing child job from cancelling its siblings. The whole scope
     * is cancelled in onDestroy.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Holds the TUN descriptor only from a successful establish until stopVPN, or until a failed
     * tun2socks start closes it.
     */
    private var tunDevice: ParcelFileDescriptor? = null
    /**
     * Set at the end of startVPN and cleared in stopVPN. isActive uses it only outside
     * transparent-proxy mode.
     */
    internal var isRunning: Boolean = false
    private var toast: Toast? = null
    private var startUpTime = 0L
    internal var countDownTimer: CountDownTimer? = null
    /**
     * The connection allowance computed in startVPN, which createNotification turns into text.
     */
    internal var allowedMinutes = 0
    private var statsJob: Job? = null
    /**
     * The session row id from onConnectionInitiated. It is cleared whenever the tracker finishes
     * the session.
     */
    internal var currentSessionId: Long? = null
    internal var currentConfigName: String = ""
    internal var lastCreditDeductionTimestamp: Long = 0L
    private var slowServerDetectionJob: Job? = null
    internal var slowServerDetectionState: SlowServerDetectionState? = null
    private var billingJob: Job? = null
    private var analyticsDelayedCheckJob: Job? = null
    /**
     * Non-null while registered, which stops a reconnect within the same instance from registering
     * a second callback. It is unregistered in onDestroy.
     */
    private var cellularCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCreate() {
        super.onCreate()
        service = this
    }

    /**
     * The command is handled on the IO scope, so this returns immediately. With START_STICKY the
     * system may recreate the service after a kill and deliver a null intent, which is passed
     * through unchanged.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        scope.launch {
            handleStartCommand(intent)
        }
        return START_STICKY
    }

    /**
     * Order matters here. Jobs and the timer stop first, then an open session is finished while
     * the tracker still holds its snapshot, and only then is the scope cancelled and the network
     * callback unregistered.
     */
    override fun onDestroy() {
        service = null
        billingJob?.cancel()
        statsJob?.cancel()
        countDownTimer?.cancel()
        countDownTimer = null
        slowServerDetectionJob?.cancel()
        slowServerDetectionJob = null
        slowServerDetectionState = null
        // A session still open at this point means the service is being destroyed without stopVPN
        // having closed it, because stopVPN clears currentSessionId.
        if (currentSessionId != null && SessionStatsTracker.snapshot.value != null) {
            SessionStatsTracker.finish("service_destroyed")
            currentSessionId = null
        }
        scope.cancel()
        cellularCallback?.let {
            connectivityManager.unregisterNetworkCallback(it)
        }
        cellularCallback = null
        toast = null
        super.onDestroy()
    }

    /**
     * Called when the system revokes the VPN. It runs the same full teardown as a user stop.
     */
    override fun onRevoke() {
        stopVPN()
    }

    /**
     * Returns null when no server name is selected or when no stored server matches that name.
     */
    internal suspend fun getServer(): Server? {
        val serverName = DBManager.stateDao.getSelectedServerName() ?: return null
        return DBManager.serverDao.findByName(serverName)
    }

    /**
     * Classifies the active network by its first matching transport, checked in the order wifi,
     * cellular, vpn, ethernet. A network with both VPN and Wi-Fi transports is therefore labelled
     * wifi, and a missing network or missing capabilities yields "unknown".
     */
    private fun currentNetworkTypeLabel(): String? {
        val network = connectivityManager.activeNetwork ?: return "unknown"
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return "unknown"
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }

    private fun extractProtocol(vlessLink: String): String {
        return when {
            vlessLink.startsWith("vless://", ignoreCase = true) -> "vless"
            vlessLink.startsWith("vmess://", ignoreCase = true) -> "vmess"
            vlessLink.startsWith("trojan://", ignoreCase = true) -> "trojan"
            vlessLink.startsWith("ss://", ignoreCase = true) -> "shadowsocks"
            else -> "unknown"
        }
    }

    private fun configName(server: Server?): String {
        return server?.name ?: settings.tunName
    }

    /**
     * Does nothing once the connection is active, so a live connection's notification is never
     * replaced by "Starting VPN...".
     */
    internal fun ensureForegroundWhileStarting(server: Server?) {
        if (isActive) return
        startForeground(
            VPN_SERVICE_NOTIFICATION_ID,
            createConnectingNotification(configName(server))
        )
    }

    private val isActive: Boolean
        get() = if (settings.transparentProxy) transparentProxyHelper.isRunning() else isRunning

    /**
     * Copies each geo file from the bundled assets into filesDir only if it is absent. A copy that
     * already exists is never refreshed from a newer bundled asset.
     */
    private fun ensureGeoAssets() {
        val assetNames = listOf("geoip.dat", "geosite.dat")
        assetNames.forEach { name ->
            val target = File(filesDir, name)
            if (!target.exists()) {
                assets.open(name).use { input ->
                    target.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
            }
        }
    }

    /**
     * Builds the configuration in steps: the link goes through LinkHelper to JSON, ConfigHelper
     * wraps it, and its text is written to the settings.xrayConfig() file. The geo assets are then
     * ensured and XrayCore.test checks the result against the files directory.
     */
    private fun getConfig(server: Server): XrayConfig? {
        val dir = applicationContext.filesDir
        val config = settings.xrayConfig()

        val link = server.vlessLink
        val linkHelper = LinkHelper(settings, link)
        val result = runCatching {
            ConfigHelper(settings, linkHelper.json())
        }
        // On success this holds the text returned by XrayCore.test. On failure it holds the
        // exception message, or the invalidProfile string when that message is null.
        val error = if (result.isSuccess) {
            val configContent = result.getOrNull().toString()
            FileHelper.createOrUpdate(config, configContent)
            ensureGeoAssets()
            XrayCore.test(dir.absolutePath, config.absolutePath)
        } else {
            result.exceptionOrNull()?.message ?: getString(R.string.invalidProfile)
        }
        // Any non-empty text is shown as a toast and turns into a null result, which callers treat
        // as a configuration failure.
        if (error.isNotEmpty()) {
            showToast(error)
            return null
        }
        return XrayConfig(dir.absolutePath, config.absolutePath)
    }

    /**
     * Checks run in this order: a null server, then the analytics attempt, the native library, the
     * config, the Xray core, and finally startVPN. Each failure records its own reason with
     * connectionAnalytics.
     */
    internal suspend fun start(server: Server?) {
        if (server == null) {
            Log.e("TProxyService", "Cannot start VPN: Server is null")
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.recordException(Exception("Cannot start VPN: Server is null"))
            connectionAnalytics.onConnectFailed("config", "Cannot start VPN: Server is null")
            return
        }

        val protocol = extractProtocol(server.vlessLink)
        connectionAnalytics.onConnectAttempt(server.name, protocol)

        // The native library is checked before any config is written. The message says to
        // reinstall on an arm64 device, explains the 32-bit build when the device lists only
        // 32-bit ABIs, and otherwise reports an unsupported CPU.
        if (!nativeLibLoaded) {
            val message = if (isArm64Device) {
                "VPN backend missing on this install. Please reinstall from the official store (arm64-only)."
            } else if (is32BitOnlyDevice) {
                "This device runs a 32-bit Android build and cannot load arm64-v8a libraries."
            } else {
                "This device CPU is not supported (requires arm64-v8a)."
            }
            val abis = Build.SUPPORTED_ABIS.joinToString()
            val abis32 = Build.SUPPORTED_32_BIT_ABIS.joinToString()
            val abis64 = Build.SUPPORTED_64_BIT_ABIS.joinToString()
            Log.e("TProxyService", "$message ABIs=$abis 32bit=$abis32 64bit=$abis64 process64=$is64BitProcess")
            val crashlytics = FirebaseCrashlytics.getInstance()
            // These custom keys are attached to the UnsatisfiedLinkError recorded just below.
            crashlytics.setCustomKey("nativeLibLoaded", nativeLibLoaded)
            crashlytics.setCustomKey("isArm64Device", isArm64Device)
            crashlytics.setCustomKey("is32BitOnlyDevice", is32BitOnlyDevice)
            crashlytics.setCustomKey("is64BitProcess", is64BitProcess)
            crashlytics.setCustomKey("supportedAbis", Build.SUPPORTED_ABIS.joinToString())
            crashlytics.setCustomKey("supported32BitAbis", Build.SUPPORTED_32_BIT_ABIS.joinToString())
            crashlytics.setCustomKey("supported64BitAbis", Build.SUPPORTED_64_BIT_ABIS.joinToString())
            crashlytics.recordException(UnsatisfiedLinkError(message))
            showToast(message)
            connectionAnalytics.onConnectFailed("native_lib", message)
            stopSelf()
            return
        }

        // Xray is started before the tunnel. startVPN stops Xray again when the native library is
        // missing or tun2socks fails to start; a core that fails to start builds no tunnel.
        val xrayConfig = getConfig(server)
        if (xrayConfig != null) {
            if (startXray(xrayConfig)) {
                startVPN(server = server)
            } else {
                connectionAnalytics.onConnectFailed("xray_start", "Failed to start Xray core")
                stopSelf()
            }
        } else {
            // Only analytics is recorded here, because getConfig has already shown the error
            // toast.
            connectionAnalytics.onConnectFailed("config", "Failed to generate VPN configuration")
        }
    }

    /**
     * Swaps the configuration while connected. The core is stopped, getConfig rewrites the same
     * config file, and the core restarts with it while the tunnel stays up. If the new config
     * fails, the whole VPN is stopped, because the core is already down.
     */
    internal fun newConfig(server: Server?) {
        if (!isActive) return
        if (server == null) {
            Log.e("TProxyService", "Cannot update config: Server is null")
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.recordException(Exception("Cannot update config: Server is null"))
            return
        }

        stopXray()

        val xrayConfig = getConfig(server)
        if (xrayConfig == null) {
            stopVPN()
        } else {
            startXray(xrayConfig)
        }

        // The notification, toast and new-config broadcast are updated only when the new config
        // was built.
        if (xrayConfig != null) {
            val configName = configName(server)
            currentConfigName = configName
            val notification = createNotification(configName)

            showToast(configName)

            broadcastStart(NEW_CONFIG_SERVICE_ACTION_NAME, configName)
            notificationManager.notify(VPN_SERVICE_NOTIFICATION_ID, notification)
        }
    }

    /**
     * Returns false only when XrayCore.start throws. Transparent-proxy mode and a core skipped
     * because of an earlier link error both return true.
     */
    private fun startXray(config: XrayConfig): Boolean {
        if (settings.transparentProxy) {
            transparentProxyHelper.startService()
        } else if (xrayLibAvailable) {
            val result = runCatching { XrayCore.start(config.dir, config.file) }
            result.exceptionOrNull()?.let { error ->
                Log.e("TProxyService", "Failed to start Xray core", error)
                // An UnsatisfiedLinkError clears the process-wide xrayLibAvailable, so later start
                // and stop calls skip XrayCore entirely. Other errors are only reported. Either
                // way this start failed.
                if (error is UnsatisfiedLinkError) {
                    xrayLibAvailable = false
                    FirebaseCrashlytics.getInstance().recordException(error)
                    showToast("Missing VPN core library on this device")
                    stopSelf()
                } else {
                    runCatching { FirebaseCrashlytics.getInstance().recordException(error) }
                }
                return false
            }
        }
        return true
    }

    /**
     * Mirrors startXray but returns nothing, since stop failures are only logged and reported.
     */
    private fun stopXray() {
        if (settings.transparentProxy) {
            transparentProxyHelper.stopService()
        } else if (xrayLibAvailable) {
            val result = runCatching { XrayCore.stop() }
            result.exceptionOrNull()?.let { error ->
                Log.e("TProxyService", "Failed to stop Xray core", error)
                if (error is UnsatisfiedLinkError) {
                    xrayLibAvailable = false
                    FirebaseCrashlytics.getInstance().recordException(error)
                } else {
                    runCatching { FirebaseCrashlytics.getInstance().recordException(error) }
                }
            }
        }
    }

    /**
     * Starts slow-server detection against the given traffic baselines; it is evaluated
     * after the configured window.
     */
    private fun startSlowServerDetection(
        server: Server,
        networkTypeLabel: String?,
        baselineTx: Long,
        baselineRx: Long
    ) {
        // Cancelling the previous job means only one detection window runs for each connection.
        slowServerDetectionJob?.cancel()

        val thresholdBytes = settings.slowServerDetectionThresholdBytes
        val windowSeconds = settings.slowServerDetectionWindowSeconds
        // A threshold or window of zero or less disables detection, and no job is launched.
        if (thresholdBytes <= 0L || windowSeconds <= 0) {
            return
        }

        val detectionState = SlowServerDetectionState(
            sessionId = currentSessionId,
            serverName = server.name,
            region = server.countryCode,
            networkType = networkTypeLabel,
            baselineTx = baselineTx,
            baselineRx = baselineRx
        ).also {
            slowServerDetectionState = it
        }

        // detectSlowServer runs on the IO scope with the same state object that
        // slowServerDetectionState exposes.
        slowServerDetectionJob = scope.launch {
            detectSlowServer(
                windowSeconds = windowSeconds,
                state = detectionState,
                thresholdBytes = thresholdBytes
            )
        }
    }

    /**
     * Works in three modes: a transparent proxy, tun2socks over a TUN device, or neither. In the
     * last mode no tunnel is built here, but the allowance, session and job setup below still run.
     */
    internal suspend fun startVPN(server: Server?) {
        if (settings.transparentProxy) {
            transparentProxyHelper.enableProxy()
            transparentProxyHelper.monitorNetwork()
        } else if (settings.tun2socks) {
            // Xray is already running when this check fails, so stopXray is called to avoid
            // leaving the core up without a tunnel.
            if (!nativeLibLoaded) {
                Log.e(
                    "TProxyService",
                    "Cannot start VPN: native tunnel library is missing for this device architecture."
                )
                FirebaseCrashlytics.getInstance().recordException(
                    UnsatisfiedLinkError(
                        "Cannot start VPN: native tunnel library is missing for this device architecture."
                    )
                )
                showToast("Cannot start VPN: native tunnel library is missing for this device architecture.")
                connectionAnalytics.onConnectFailed(
                    "native_lib",
                    "Cannot start VPN: native tunnel library is missing for this device architecture."
                )
                stopXray()
                return
            }
            val builder = Builder()
            val name = getString(R.string.appName)
            // From Android Q the builder treats a VPN as metered by default, so the network is
            // marked unmetered explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                builder.setMetered(false)
            builder.setMtu(settings.tunMtu)
            builder.setSession(name)
            builder.addAddress(settings.tunAddress, settings.tunPrefix)
            builder.addDnsServer(settings.primaryDns)
            builder.addDnsServer(settings.secondaryDns)
            // IPv6 gets an address, DNS servers and the ::/0 default route only when it is
            // enabled.
            if (settings.enableIpV6) {
                builder.addAddress(settings.tunAddressV6, settings.tunPrefixV6)
                builder.addDnsServer(settings.primaryDnsV6)
                builder.addDnsServer(settings.secondaryDnsV6)
                builder.addRoute("::", 0)
            }

            if (settings.bypassLan) {
                settings.tunRoutes.forEach {
                    val cidr = it.split('/')
                    builder.addRoute(cidr[0], cidr[1].toInt())
                }
            } else {
                builder.addRoute("0.0.0.0", 0)
            }

            // In disallow mode the app excludes itself as well, so its own traffic bypasses the
            // tunnel. In allow mode only the listed packages are routed through it.
            if (settings.appsRoutingMode) {
                builder.addDisallowedApplication(applicationContext.packageName)
            }

            // The package list holds one name per line. Each name is trimmed, and blank lines are
            // skipped.
            settings.appsRouting.split("\n").forEach {
                val packageName = it.trim()
                if (packageName.isNotBlank()) {
                    if (settings.appsRoutingMode) {
                        builder.addDisallowedApplication(packageName)
                    } else {
                        builder.addAllowedApplication(packageName)
                    }
                }
            }

            // establish returns null when the app is not prepared or the VPN was revoked. In that
            // case the already-started core is stopped and the service ends.
            tunDevice = builder.establish()
            if (tunDevice == null) {
                Log.e("TProxyService", "tun#establish failed")
                FirebaseCrashlytics.getInstance().recordException(Exception("tun#establish failed"))
                connectionAnalytics.onConnectFailed("tun_establish", "tun#establish failed")
                stopXray()
                stopSelf()
                return
            }

            // Writes the tun2socks configuration as YAML-style lines: tunnel name and MTU, then
            // the local SOCKS5 address and port from settings.
            val args = arrayListOf(
                "tunnel:",
                "  name: $name",
                "  mtu: ${settings.tunMtu}",
                "socks5:",
                "  address: ${settings.socksAddress}",
                "  port: ${settings.socksPort}"
            )
            // Credentials are added only when both fields are non-blank after trimming, but the
            // untrimmed values are the ones written.
            if (settings.socksUsername.trim().isNotEmpty() && settings.socksPassword.trim()
                    .isNotEmpty()
            ) {
                args.add("  username: ${settings.socksUsername}")
                args.add("  password: ${settings.socksPassword}")
            }
            // The udp key receives the literal value "udp" or "tcp", depending on socksUdp.
            if (settings.socksUdp) {
                args.add("  udp: udp")
            } else {
                args.add("  udp: tcp")
            }
            // The empty final element makes the joined text end with a newline.
            args.add("")
            FileHelper.createOrUpdate(settings.tun2socksConfig(), args.joinToString("\n"))

            // The native service receives the raw descriptor number, while tunDevice keeps
            // ownership and is closed in stopVPN or in the failure branch below.
            val start = runCatching {
                TProxyStartService(
                    configPath = settings.tun2socksConfig().absolutePath,
                    fd = tunDevice!!.fd
                )
            }
            // On failure the descriptor is closed, the core is stopped and the method returns
            // before any notification or session setup. The service itself is not stopped here.
            if (start.isFailure) {
                val error = start.exceptionOrNull()
                Log.e("TProxyService", "Failed to start native tun2socks service", error)
                runCatching { FirebaseCrashlytics.getInstance().recordException(error ?: Exception("tun2socks start failure")) }
                showToast("Unable to start VPN backend on this device.")
                connectionAnalytics.onConnectFailed("tun2socks_start", error?.message ?: "tun2socks start failure")
                runCatching { tunDevice?.close() }
                tunDevice = null
                stopXray()
                return
            }
        }

        // Each credit in balanceAfter buys 30 minutes, so a balance of 4 gives 120 minutes and no
        // event gives 0. An active subscription, meaning an until-time later than now, overrides
        // this with Int.MAX_VALUE, which friendlyUsageText shows as unlimited.
        val creditEvent = DBManager.creditEventDao.getLastEvent()
        allowedMinutes = (creditEvent?.balanceAfter ?: 0) * 30
        val subscriptionUntil = DBManager.stateDao.getSubscriptionUntilDate()
        val isSubscribed = subscriptionUntil > System.currentTimeMillis()
        if (isSubscribed) {
            allowedMinutes = Int.MAX_VALUE
        }

        val configName = configName(server)
        currentConfigName = configName
        val notification = createNotification(configName)

        // Uses the same id as the connecting notification, so the connected one replaces it.
        startForeground(VPN_SERVICE_NOTIFICATION_ID, notification)
        // The billing watcher is restarted so that only one runs per connection.
        billingJob?.cancel()
        billingJob = scope.launch { watchPremium() }
        // Registers for cellular networks only once per instance, and NetworkChangeCallback
        // receives this service.
        if (cellularCallback == null) {
            val cellularRequest = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build()
            cellularCallback = NetworkChangeCallback(this@TProxyService)
            connectivityManager.registerNetworkCallback(cellularRequest, cellularCallback!!)
        }
        val networkTypeLabel = currentNetworkTypeLabel()
        val freeConnection = freeNextVpnStart
        freeNextVpnStart = false
        val (_, sessionId) = DBManager.creditEventDao.onConnectionInitiated(
            networkType = networkTypeLabel,
            freeRestore = freeConnection
        )
        currentSessionId = sessionId
        // Baselines come from the native counters. When they are null, as in transparent mode or
        // without the library, both baselines fall back to 0.
        val baseline = stats
        val baselineTx = baseline?.getOrNull(1) ?: 0L
        val baselineRx = baseline?.getOrNull(3) ?: 0L
        // The tracker starts only if the DAO returned a session id.
        if (sessionId != null) {
            SessionStatsTracker.start(
                sessionId,
                configName,
                System.currentTimeMillis(),
                baselineTx,
                baselineRx,
                networkTypeLabel
            )
        }
        // Set before detection, analytics and the timer start, so anything that reads isActive
        // from then on sees the connection as running.
        isRunning = true
        if (server != null) {
            startSlowServerDetection(
                server = server,
                networkTypeLabel = networkTypeLabel,
                baselineTx = baselineTx,
                baselineRx = baselineRx
            )
        }

        connectionAnalytics.onConnected(baselineTx, baselineRx)

        analyticsDelayedCheckJob?.cancel()
        analyticsDelayedCheckJob = scope.launch { checkFirstConnect() }

        statsJob?.cancel()
        statsJob = scope.launch { updateSessionStats() }
        broadcastStart(START_VPN_SERVICE_ACTION_NAME, configName)
        makeDurationTimer(configName)
    }

    /**
     * Tears down in a fixed order. Jobs and the timer stop first, then the final counters are read
     * while the native tunnel still runs. After that the session is closed, the tunnel and core
     * are stopped, the notification is removed, state is broadcast and the service stops itself.
     */
    internal fun stopVPN() {
        countDownTimer?.cancel()
        countDownTimer = null
        billingJob?.cancel()
        billingJob = null
        statsJob?.cancel()
        statsJob = null

        slowServerDetectionJob?.cancel()
        slowServerDetectionJob = null
        slowServerDetectionState = null

        analyticsDelayedCheckJob?.cancel()
        analyticsDelayedCheckJob = null

        connectionAnalytics.onDisconnected()

        // This local shadows the companion stats property, and the single read supplies both final
        // counters.
        val stats = stats
        val finalTx = stats?.get(1) ?: 0L
        val finalRx = stats?.get(3) ?: 0L

        if (stats != null) {
            SessionStatsTracker.update(finalTx, finalRx)
        }
        // An open tracker snapshot is finished directly. Otherwise the stop is recorded by
        // endStoppedSession, using the final counters.
        if (SessionStatsTracker.snapshot.value != null) {
            SessionStatsTracker.finish("user_stop")
            currentSessionId = null
        } else {
            // The tracker's scope outlives this service, whose scope stopSelf below cancels.
            SessionStatsTracker.scope.launch {
                endStoppedSession(finalTx, finalRx)
            }
        }

        if (settings.transparentProxy) {
            transparentProxyHelper.disableProxy()
        } else {
            // TProxyStopService is called only when the library is loaded. The descriptor is
            // closed in both branches, and any close error is ignored.
            if (nativeLibLoaded) {
                TProxyStopService()
                runCatching { tunDevice?.close() }
                tunDevice = null
            } else {
                runCatching { tunDevice?.close() }
                tunDevice = null
            }
        }

        // Cleared before broadcastStatus, so in tun mode the broadcast reports isRunning as false.
        isRunning = false
        stopXray()
        // STOP_FOREGROUND_REMOVE also removes the ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        broadcastStop()
        broadcastStatus()
        stopSelf()
    }

    /**
     * setPackage limits delivery to this app's own receivers. The profile extra carries the config
     * name.
     */
    private fun broadcastStart(action: String, configName: String) {
        val intent = Intent(action)
            .setPackage(PKG_NAME)
            .putExtra("profile", configName)
        sendBroadcast(intent)
    }

    private fun broadcastStop() {
        sendBroadcast(
            Intent(STOP_VPN_SERVICE_ACTION_NAME).setPackage(PKG_NAME)
        )
    }

    /**
     * The isRunning extra reports isActive, so in transparent mode it reflects the helper's state.
     */
    internal fun broadcastStatus() {
        val intent = Intent(STATUS_VPN_SERVICE_ACTION_NAME)
            .setPackage(PKG_NAME)
            .putExtra("isRunning", isActive)
        sendBroadcast(intent)
    }

    /**
     * Has no tap intent or actions because it is shown only while the connection is being set up.
     */
    private fun createConnectingNotification(configName: String): Notification {
        val notificationChannel = createNotificationChannel()

        return NotificationCompat
            .Builder(applicationContext, notificationChannel)
            .setSmallIcon(R.drawable.voicevpn_mono)
            .setContentTitle(configName)
            .setContentText("Starting VPN...")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .build()
    }

    /**
     * Tapping opens MainActivity, and the stop action sends the stop command straight to this
     * service. The text comes from allowedMinutes, so that value must be set before this is
     * called.
     */
    internal fun createNotification(configName: String): Notification {
        val notificationChannel = createNotificationChannel()

        // PendingIntents must state their mutability on Android 12 and later, and both of these
        // are immutable.
        val flags = PendingIntent.FLAG_IMMUTABLE

        val openPendingIntent = Intent(applicationContext, MainActivity::class.java).let { notificationIntent ->
            PendingIntent.getActivity(
                applicationContext,
                OPEN_MAIN_ACTIVITY_ACTION_ID,
                notificationIntent,
                flags
            )
        }

        val stopIntent =
            Intent(applicationContext, TProxyService::class.java).setAction(STOP_VPN_SERVICE_ACTION_NAME)
        val stopPendingIntent = PendingIntent.getService(
            applicationContext,
            STOP_VPN_SERVICE_ACTION_ID,
            stopIntent,
            flags
        )

        val usageText = friendlyUsageText(allowedMinutes)
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        return NotificationCompat.Builder(applicationContext, notificationChannel)
            .setSmallIcon(R.drawable.voicevpn_mono)
            .setContentTitle(configName)
            .setContentText(usageText)
            .setContentIntent(openPendingIntent)
            .addAction(0, getString(R.string.vpnStop), stopPendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setSound(soundUri)
            .build()
    }

    /**
     * Creating a channel whose id already exists only updates it, so calling this before every
     * notification just re-registers the same channel. On Android 8 and later this low channel
     * importance governs, and setPriority applies only to older versions.
     */
    private fun createNotificationChannel(): String {
        val channelId = "XrayVpnServiceNotification"
        val channelName = "VoiceVPN VPN Service"

        val notificationChannel =
            NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
        notificationManager.createNotificationChannel(notificationChannel)

        return channelId
    }

    /**
     * Callers mostly run on the IO scope, so the toast is posted to the main looper. Any previous
     * toast is cancelled so messages do not queue up.
     */
    private fun showToast(message: String) {
        Handler(Looper.getMainLooper()).post {
            toast?.cancel()
            toast = Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT)
            toast?.show()
        }
    }

    /**
     * Cancels any previous timer and resets both reference times to now. It then runs
     * runDurationTimer on the main dispatcher.
     */
    private fun makeDurationTimer(configName: String) {
        countDownTimer?.cancel()
        startUpTime = System.currentTimeMillis()

        lastCreditDeductionTimestamp = System.currentTimeMillis()

        scope.launch(Dispatchers.Main) {
            runDurationTimer(configName)
        }
    }

    /**
     * Stops the VPN first and then asks for the notice after a 100 ms delay on the main looper.
     */
    internal fun onCreditsDepleted() {
        stopVPN()
        Handler(Looper.getMainLooper()).postDelayed({
            showToast("Your time is up. The VPN connection has been stopped.")
        }, 100L)
    }

    /**
     * Worked values: 144000 minutes or more, which includes Int.MAX_VALUE, gives the unlimited
     * text. 3000 gives "2 days", 90 gives "1 hour", 45 gives "45 minutes left…", 20 gives "Almost
     * out of time…", and 0 or a negative value gives the connected text.
     */
    private fun friendlyUsageText(minutes: Int): String {
        return when {
            minutes >= 60 * 24 * 100 -> "Unlimited Unrestricted VPN Connection"
            minutes >= 60 * 24 -> {
                val days = minutes / (60 * 24)
                "You're safe for $days day${if (days > 1) "s" else ""} \u2014 uninterrupted connection ahead"
            }

            minutes >= 60 -> {
                val hours = minutes / 60
                "You're safe for $hours hour${if (hours > 1) "s" else ""}"
            }

            minutes >= 30 -> {
                val text = "$minutes minute${if (minutes > 1) "s" else ""} left"
                "$text \u2014 open the app to top up early"
            }

            minutes > 0 -> "Almost out of time \u2014 open the app to earn more minutes"
            else -> "Connection established successfully"
        }
    }

    /**
     * A snapshot of the connection when detection starts. startedAt defaults to the time this
     * object is constructed.
     */
    internal data class SlowServerDetectionState(
        val sessionId: Long?,
        val serverName: String,
        val region: String?,
        val networkType: String?,
        val baselineTx: Long,
        val baselineRx: Long,
        val startedAt: Long = System.currentTimeMillis()
    )
    /**
     * Returns null when the library is not loaded or when the native call throws, and a thrown
     * error is logged and reported.
     */
    private fun safeGetStats(): LongArray? {
        if (!nativeLibLoaded) return null
        val result = runCatching { TProxyGetStats() }
        result.exceptionOrNull()?.let { error ->
            Log.e("TProxyService", "Unable to query native VPN stats", error)
            runCatching { FirebaseCrashlytics.getInstance().recordException(error) }
        }
        return result.getOrNull()
    }
}
