/*
 * Reads the app's settings from a private preferences file on every access. Nothing is cached, so
 * a value written anywhere is seen at the next read. A missing key yields the hard-coded default.
 * Only lastAppOpenTime and installID write back here. The file helpers at the end only build paths
 * under the app's private files directory for the core config, the tun2socks config and two pid
 * files; they neither create nor open anything.
 */
package com.fast.voicevpn

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.util.UUID

/**
 * The app's settings, kept in the "settings" SharedPreferences file under the member names as
 * keys. A key that was never written reads as its default, and the defaults run the VPN in
 * tun2socks mode through the local SOCKS inbound on loopback.
 */
class Settings(private val context: Context) {

    /**
     * Opened once per Settings instance. MODE_PRIVATE limits the file to this app's user id.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Each getter asks prefs again rather than caching. A key stored earlier with a different type
     * makes the typed getter throw ClassCastException.
     */
    val tun2socks: Boolean get() = prefs.getBoolean("tun2socks", true)
    val transparentProxy: Boolean get() = prefs.getBoolean("transparentProxy", false)
    val tproxyHotspot: Boolean get() = prefs.getBoolean("tproxyHotspot", false)
    val tproxyTethering: Boolean get() = prefs.getBoolean("tproxyTethering", false)
    val bootAutoStart: Boolean get() = prefs.getBoolean("bootAutoStart", false)
    val marketingOptOut: Boolean get() = prefs.getBoolean("marketingOptOut", false)

    /**
     * Also the title of the service notification while no server is known.
     */
    val tunName: String get() = prefs.getString("tunName", null) ?: context.getString(R.string.appName)
    val tunMtu: Int get() = prefs.getInt("tunMtu", 8500)
    /**
     * getString returns null only when the key is absent, so the elvis default applies only then;
     * any stored string is returned as it is.
     */
    val tunAddress: String get() = prefs.getString("tunAddress", null) ?: "10.10.10.1"
    /**
     * With the default prefix of 32 the interface address covers just itself.
     */
    val tunPrefix: Int get() = prefs.getInt("tunPrefix", 32)
    val tunAddressV6: String get() = prefs.getString("tunAddressV6", null) ?: "fd00::1"
    /**
     * As with IPv4, the default prefix of 128 covers the single address fd00::1.
     */
    val tunPrefixV6: Int get() = prefs.getInt("tunPrefixV6", 128)
    val primaryDns: String get() = prefs.getString("primaryDns", null) ?: "1.1.1.1"
    val secondaryDns: String get() = prefs.getString("secondaryDns", null) ?: "8.8.8.8"
    val primaryDnsV6: String get() = prefs.getString("primaryDnsV6", null) ?: "2606:4700:4700::1111"
    val secondaryDnsV6: String get() = prefs.getString("secondaryDnsV6", null) ?: "2001:4860:4860::8888"
    val enableIpV6: Boolean get() = prefs.getBoolean("enableIpV6", true)
    val bypassLan: Boolean get() = prefs.getBoolean("bypassLan", true)

    /**
     * The IPv4 routes ("ip/prefix") the tunnel takes while bypassLan is on, stored one a line.
     * The default covers every public address and leaves out the private, loopback, link-local
     * and multicast ranges.
     */
    val tunRoutes: List<String>
        get() = (prefs.getString("tunRoutes", null) ?: DEFAULT_TUN_ROUTES)
            .split("\n").map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * true: the apps in appsRouting, and this app, bypass the tunnel; false: only the listed apps
     * use it (all apps when the list is empty). This app must bypass it so the core's own
     * connections to the server do not loop back into the tunnel.
     */
    val appsRoutingMode: Boolean get() = prefs.getBoolean("appsRoutingMode", true)

    /**
     * Package names, one a line.
     */
    val appsRouting: String get() = prefs.getString("appsRouting", null) ?: ""

    val socksAddress: String get() = prefs.getString("socksAddress", null) ?: "127.0.0.1"
    val socksPort: Int get() = prefs.getInt("socksPort", 10808)
    val socksUsername: String get() = prefs.getString("socksUsername", null) ?: ""
    val socksPassword: String get() = prefs.getString("socksPassword", null) ?: ""
    val socksUdp: Boolean get() = prefs.getBoolean("socksUdp", true)

    /**
     * Received bytes a new connection must reach within the window; either value at 0 or below
     * turns slow-server detection off.
     */
    val slowServerDetectionThresholdBytes: Long get() = prefs.getLong("slowServerDetectionThresholdBytes", 1024L)
    /**
     * Paired with the threshold: by default a new connection must receive 1024 bytes within 30
     * seconds.
     */
    val slowServerDetectionWindowSeconds: Int get() = prefs.getInt("slowServerDetectionWindowSeconds", 30)

    /**
     * 0 is returned until something is stored. The setter's apply() updates the in-memory copy at
     * once and writes to disk in the background, so the next get already sees the new value.
     */
    var lastAppOpenTime: Long
        get() = prefs.getLong("lastAppOpenTime", 0L)
        set(value) = prefs.edit().putLong("lastAppOpenTime", value).apply()

    /**
     * Made on the first read and kept from then on.
     */
    val installID: String
        get() = prefs.getString("installID", null) ?: UUID.randomUUID().toString().also {
            // commit() writes synchronously, so the caller blocks until the new ID is on disk, and
            // every later read returns that same value.
            prefs.edit().putString("installID", it).commit()
        }

    /**
     * Counts the notification times (epoch milliseconds, a string set under
     * "notificationTimes") that fall in the last 7 days.
     */
    fun getNotificationsCount7Days(): Int {
        // 7 days is 604,800,000 ms, so since is the instant exactly one week before now; an entry
        // equal to since still counts.
        val since = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000
        // The emptySet default keeps the result non-null when the key is absent. An entry that
        // does not parse as a number becomes 0, which is earlier than since, so it is never
        // counted.
        return prefs.getStringSet("notificationTimes", emptySet())!!
            .count { (it.toLongOrNull() ?: 0L) >= since }
    }

    /**
     * Each call returns a fresh File for a fixed name under filesDir. Callers do their own
     * reading, writing and deleting.
     */
    fun xrayConfig(): File = File(context.filesDir, "config.json")
    fun tun2socksConfig(): File = File(context.filesDir, "tun2socks.yml")
    fun xrayCorePid(): File = File(context.filesDir, "xray_core.pid")
    fun networkMonitorPid(): File = File(context.filesDir, "network_monitor.pid")

    /**
     * Read only by tunRoutes when no list is stored; it is split on newlines exactly as a stored
     * list would be.
     */
    private companion object {
        const val DEFAULT_TUN_ROUTES = "1.0.0.0/8\n2.0.0.0/7\n4.0.0.0/6\n8.0.0.0/7\n11.0.0.0/8\n" +
            "12.0.0.0/6\n16.0.0.0/4\n32.0.0.0/3\n64.0.0.0/3\n96.0.0.0/4\n112.0.0.0/5\n120.0.0.0/6\n" +
            "124.0.0.0/7\n126.0.0.0/8\n128.0.0.0/3\n160.0.0.0/5\n168.0.0.0/8\n169.0.0.0/9\n" +
            "169.128.0.0/10\n169.192.0.0/11\n169.224.0.0/12\n169.240.0.0/13\n169.248.0.0/14\n" +
            "169.252.0.0/15\n169.255.0.0/16\n170.0.0.0/7\n172.0.0.0/12\n172.32.0.0/11\n" +
            "172.64.0.0/10\n172.128.0.0/9\n173.0.0.0/8\n174.0.0.0/7\n176.0.0.0/4\n192.0.0.0/9\n" +
            "192.128.0.0/11\n192.160.0.0/13\n192.169.0.0/16\n192.170.0.0/15\n192.172.0.0/14\n" +
            "192.176.0.0/12\n192.192.0.0/10\n193.0.0.0/8\n194.0.0.0/7\n196.0.0.0/6\n200.0.0.0/5\n" +
            "208.0.0.0/4"
    }
}
