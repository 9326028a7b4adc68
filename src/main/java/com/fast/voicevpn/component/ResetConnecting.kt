/*
 * Clears the connecting flag at once, with no delay and no running check.
 */
package com.fast.voicevpn.component

import androidx.compose.runtime.MutableState

suspend fun resetConnecting(isConnecting: MutableState<Boolean>) {
    isConnecting.value = false
}
