/*
 * Every operation goes through root(), which runs one script with su -c and returns its output
 * only on exit status 0. startInBackground records each long-lived process's group id in a pid
 * file, and isAlive and kill read that file back. The pid files are the only link between calls.
 * The rules live in one nat chain hooked into OUTPUT: enableProxy rebuilds the chain, and
 * removeRules unhooks, flushes and deletes it.
 */
package com.fast.voicevpn.helper

import android.content.Context
import android.util.Log
import com.fast.voicevpn.Settings
import com.fast.voicevpn.service.TProxyService
import java.io.File

/**
 * The transparent proxy (root mode): the Xray core runs as a root process and iptables redirects
 * this device's TCP to the core's redirect inbound, both through the device's root shell ("su").
 * The process ids are kept in settings.xrayCorePid() and settings.networkMonitorPid(). The proxy
 * serves mobile data and is bypassed while the device is on Wi-Fi. Without root every shell call
 * fails, is logged, and changes nothing.
 */
class TransparentProxyHelper(
    private val context: Context,
    private val settings: Settings
) {
    companion object {
        private const val CHAIN = "TPROXY_OUT"

        /**
         * The port of the core's redirect inbound, next to the SOCKS inbound.
         */
        fun redirectPort(settings: Settings): Int = settings.socksPort + 1
    }

    fun isRunning(): Boolean = isAlive(settings.xrayCorePid())

    /**
     * Starts the core on the config in settings.xrayConfig(); the geo files are read from filesDir.
     */
    fun startService() {
        if (isRunning()) return
        val core = File(context.applicationInfo.nativeLibraryDir, "libxray.so")
        startInBackground(
            settings.xrayCorePid(),
            "XRAY_LOCATION_ASSET=${context.filesDir.absolutePath} ${core.absolutePath} run -c ${settings.xrayConfig().absolutePath}"
        )
    }

    fun stopService() = kill(settings.xrayCorePid())

    /**
     * Redirects outgoing TCP (the tunnel's routes only when bypassLan is on) to the redirect
     * inbound. Loopback and root's own traffic, which includes the core's, stay direct.
     */
    fun enableProxy() {
        val targets = if (settings.bypassLan) settings.tunRoutes else listOf("0.0.0.0/0")
        // The chain is created if missing, with the error hidden when it already exists, and then
        // flushed. The RETURN rules for loopback and uid 0 come before every REDIRECT, so those
        // packets leave the chain first.
        val rules = listOf(
            "iptables -w -t nat -N $CHAIN 2>/dev/null",
            "iptables -w -t nat -F $CHAIN",
            "iptables -w -t nat -A $CHAIN -d 127.0.0.0/8 -j RETURN",
            "iptables -w -t nat -A $CHAIN -m owner --uid-owner 0 -j RETURN"
        ) + targets.map {
            "iptables -w -t nat -A $CHAIN -d $it -p tcp -j REDIRECT --to-ports ${redirectPort(settings)}"
        } + "iptables -w -t nat -C OUTPUT -p tcp -j $CHAIN 2>/dev/null || iptables -w -t nat -A OUTPUT -p tcp -j $CHAIN"
        // All the rules run in one root shell as lines of a single script. The final line checks
        // for the OUTPUT jump with -C and adds it only when absent, so repeated calls leave
        // exactly one jump.
        root(rules.joinToString("\n"))
    }

    fun disableProxy() {
        removeRules()
        // Only the network monitor is stopped here; the core keeps running until stopService.
        kill(settings.networkMonitorPid())
    }

    /**
     * Puts the redirect rules in place again, replacing what the chain held.
     */
    fun refreshProxy() = enableProxy()

    /**
     * Starts, once, a root process that asks TProxyService for a NetworkUpdate whenever an
     * address of the device changes.
     */
    fun monitorNetwork() {
        if (isAlive(settings.networkMonitorPid())) return
        val service = "${context.packageName}/${TProxyService::class.java.name}"
        // Every line that ip monitor prints triggers one am startservice with the update action.
        startInBackground(
            settings.networkMonitorPid(),
            "ip monitor address | while read -r _; do " +
                "am startservice -n $service -a ${TProxyService.NETWORK_UPDATE_SERVICE_ACTION_NAME}; done"
        )
    }

    /**
     * Applies the Wi-Fi bypass to the running proxy after a network change; does nothing while
     * the transparent proxy is off or its core is not running.
     */
    fun networkUpdate() {
        if (!settings.transparentProxy || !isRunning()) return
        // Rebuilding the rules when the device is not on Wi-Fi also covers a switch from one
        // mobile network to another.
        if (bypassWiFi(networkState())) removeRules() else enableProxy()
    }

    fun networkState(): NetworkStateHelper.State = NetworkStateHelper().state

    /**
     * True while the device is on Wi-Fi, where the proxy is bypassed.
     */
    fun bypassWiFi(state: NetworkStateHelper.State): Boolean = state.wifi != null

    private fun removeRules() {
        root(
            "iptables -w -t nat -D OUTPUT -p tcp -j $CHAIN 2>/dev/null; " +
                "iptables -w -t nat -F $CHAIN 2>/dev/null; iptables -w -t nat -X $CHAIN 2>/dev/null"
        )
    }

    /**
     * Runs command (no single quotes in it) detached in its own process group, whose id is kept
     * in pidFile.
     */
    private fun startInBackground(pidFile: File, command: String) {
        // setsid makes the new process a group leader, so its pid is also its group id, and echo
        // $! prints that pid. The file is written only when the output is a number.
        val pid = root("setsid sh -c '$command' </dev/null >/dev/null 2>&1 & echo \$!")?.trim()
        if (pid?.toIntOrNull() != null) FileHelper.createOrUpdate(pidFile, pid)
    }

    private fun isAlive(pidFile: File): Boolean {
        // A missing pid file or non-numeric content means not running. kill -0 sends no signal;
        // only its exit status is used.
        val pid = pidFile.takeIf { it.exists() }?.readText()?.trim()?.toIntOrNull() ?: return false
        // Other users' processes are hidden from this app's /proc, so root checks the id.
        return root("kill -0 $pid") != null
    }

    private fun kill(pidFile: File) {
        // kill -- -pid signals the whole group, which takes children such as the monitor's loop
        // with it; plain kill on the pid is the fallback. The pid file is deleted in every case.
        pidFile.takeIf { it.exists() }?.readText()?.trim()?.toIntOrNull()?.let { root("kill -- -$it || kill $it") }
        pidFile.delete()
    }

    /**
     * Gives the script's output, or null when it fails or no root shell exists.
     */
    private fun root(script: String): String? = try {
        // Standard output is read to the end before waitFor, so the call blocks until the script
        // finishes. Standard error is not read.
        val process = Runtime.getRuntime().exec(arrayOf("su", "-c", script))
        val output = process.inputStream.bufferedReader().readText()
        if (process.waitFor() == 0) output else null
    } catch (e: Exception) {
        Log.e("TransparentProxyHelper", "Root shell failed", e)
        null
    }
}
