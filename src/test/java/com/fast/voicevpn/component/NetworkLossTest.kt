/*
 * Sends loss, capability and availability events straight to MainScreenNetworkCallback and checks
 * the two Compose states it writes. offlineSince holds when the current loss began, or 0 when
 * there is none, and isOffline is the other state. A repeated loss keeps its first time. A network
 * with internet that is not validated leaves the loss standing. A validated network, or any
 * onAvailable, clears both states.
 */
package com.fast.voicevpn.component

import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The main screen's network callback: when a loss starts counting toward the 45 s offline banner, and what ends it. */
@RunWith(RobolectricTestRunner::class)
class NetworkLossTest {
    private val network: Network = ShadowNetwork.newInstance(1)
    private val offlineSince = mutableLongStateOf(0L)
    /**
     * Starts as true so the tests show that the callback itself sets it back to false.
     */
    private val isOffline = mutableStateOf(true)
    private val callback = MainScreenNetworkCallback(offlineSince, isOffline)

    /**
     * Builds capabilities holding only the listed ones, so validation can be left out on purpose.
     */
    private fun capabilities(vararg capability: Int) = ShadowNetworkCapabilities.newInstance().also { caps ->
        capability.forEach { shadowOf(caps).addCapability(it) }
    }

    @Test
    fun lossKeepsItsFirstTimeUntilAValidatedNetworkReturns() {
        callback.onLost(network)
        val since = offlineSince.longValue
        assertTrue(since > 0L)
        // The pause makes a restamped second loss carry a later time, so equality shows the first
        // time was kept.
        Thread.sleep(5)
        callback.onLost(network)
        assertEquals(since, offlineSince.longValue)

        // Internet without validation does not end the loss.
        callback.onCapabilitiesChanged(network, capabilities(NetworkCapabilities.NET_CAPABILITY_INTERNET))
        assertEquals(since, offlineSince.longValue)

        callback.onCapabilitiesChanged(
            network,
            capabilities(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        )
        assertEquals(0L, offlineSince.longValue)
        assertFalse(isOffline.value)
    }

    @Test
    fun anyAvailableNetworkClearsTheLoss() {
        callback.onLost(network)
        callback.onAvailable(network)
        assertEquals(0L, offlineSince.longValue)
        assertFalse(isOffline.value)
    }
}
