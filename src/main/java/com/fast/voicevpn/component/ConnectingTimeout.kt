/*
 * Clears a stuck connecting flag: when connecting but not running, it waits 1.2 seconds, then sets
 * the flag false.
 */
package com.fast.voicevpn.component

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun connectingTimeout(
    isRunning: Boolean,
    isConnecting: MutableState<Boolean>
) {
    if (isConnecting.value && !isRunning) {
        delay(1200L)
        if (!isRunning) {
            isConnecting.value = false
        }
    }
}
