/*
 * Private suspending wrapper that hands the context and network helper straight to
 * resolveNetworkDisplay.
 */
package com.fast.voicevpn.activity

import android.content.Context

import com.fast.voicevpn.helper.NetworkStateHelper

private suspend fun resolveDisplay(context: Context, networkStateHelper: NetworkStateHelper): NetworkDisplay {
    return resolveNetworkDisplay(context, networkStateHelper)
}
