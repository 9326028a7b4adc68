/*
 * Mirrors Android connectivity callbacks into Compose state: a lost network records when the
 * device went offline, and an available network or a validated internet connection clears that
 * time and the offline flag.
 */
package com.fast.voicevpn.component

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

class MainScreenNetworkCallback(
    private val offlineSince: MutableLongState,
    private val isOffline: MutableState<Boolean>,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // Zero means no loss is pending, so onLost can tell a first loss from a later one.
        offlineSince.longValue = 0L
        isOffline.value = false
    }

    override fun onLost(network: Network) {
        val now = System.currentTimeMillis()
        // Keep the time of the first loss until the network comes back.
        if (offlineSince.longValue == 0L) {
            offlineSince.longValue = now
        }
    }

    override fun onCapabilitiesChanged(
        network: Network,
        capabilities: NetworkCapabilities,
    ) {
        // Both capabilities are needed, because internet alone only says the network claims
        // access, while validated says the system's connectivity check passed.
        if (
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        ) {
            offlineSince.longValue = 0L
            isOffline.value = false
        }
    }
}
