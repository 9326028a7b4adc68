/*
 * Reports whether the device is on Wi-Fi and, when the system allows, the network's name. Each
 * read of state builds a new State through application() and wifiName(), so nothing is cached. No
 * Context and no capability data both read as wifi null.
 */
package com.fast.voicevpn.helper

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build

/**
 * Reads the device's network state afresh on every read of state; it needs no Context from its
 * callers and uses the process's Application.
 */
class NetworkStateHelper {

    /**
     * wifi is null when the active network is not Wi-Fi, else its name, or "" when the system
     * does not reveal the name (it needs the location permission on Android 10 and later).
     */
    data class State(val wifi: String?)

    val state: State
        get() = State(wifi = application()?.let { wifiName(it) })

    private fun wifiName(context: Context): String? {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return null
        if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return null
        // Android 10 and later read the name from the network's transport info, and older versions
        // from WifiManager. runCatching turns any exception into a null name, which ends up as ""
        // below.
        val ssid = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                (capabilities.transportInfo as? WifiInfo)?.ssid
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(WifiManager::class.java)?.connectionInfo?.ssid
            }
        }.getOrNull()
        // The system quotes a UTF-8 name and answers "<unknown ssid>" when it hides the name.
        return ssid?.takeIf { it != WifiManager.UNKNOWN_SSID }?.removeSurrounding("\"").orEmpty()
    }

    private fun application(): Context? = runCatching {
        // Gets the Application through ActivityThread.currentApplication by reflection. Any
        // failure gives null, which makes wifi null.
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
    }.getOrNull()
}
