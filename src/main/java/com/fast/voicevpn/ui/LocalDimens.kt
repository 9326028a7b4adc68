@file:JvmName("VoiceVpnDimensKt")

package com.fast.voicevpn.ui

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * CompositionLocal for dimension values
 * Provides access to spacing and sizing throughout the composition tree
 */
val LocalDimens = staticCompositionLocalOf<VoiceVpnDimens> {
    // Reading LocalDimens.current outside VoiceVpnTheme throws IllegalStateException here.
    error("LocalDimens not provided")
}
