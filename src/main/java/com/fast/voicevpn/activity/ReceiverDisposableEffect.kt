/*
 * Compose disposal result that unregisters the given VPN status receiver from its context when the
 * effect leaves composition.
 */
package com.fast.voicevpn.activity

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

internal class ReceiverDisposableEffect(
    private val context: Context,
    private val receiver: VpnStatusReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        context.unregisterReceiver(receiver)
    }
}
