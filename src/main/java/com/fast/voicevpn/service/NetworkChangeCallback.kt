/*
 * Tells the transparent proxy helper to update each time the system reports a network becoming
 * available.
 */
package com.fast.voicevpn.service

import android.net.ConnectivityManager
import android.net.Network

internal class NetworkChangeCallback(
    private val service: TProxyService
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        service.transparentProxyHelper.networkUpdate()
    }
}
