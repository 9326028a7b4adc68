/*
 * Unregisters a MainScreenNetworkCallback when the enclosing DisposableEffect leaves composition;
 * a null ConnectivityManager makes disposal do nothing.
 */
package com.fast.voicevpn.component

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult

internal class NetworkCallbackDisposable(
    private val connectivityManager: ConnectivityManager?,
    private val networkCallback: MainScreenNetworkCallback
) : DisposableEffectResult {
    override fun dispose() {
        connectivityManager?.unregisterNetworkCallback(networkCallback)
    }
}
