package com.fast.voicevpn.ui

import androidx.compose.ui.unit.Dp

/**
 * Centralized dimension values for spacing and sizing
 *
 * Usage:
 * val dimens = LocalDimens.current
 * Spacer(modifier = Modifier.height(dimens.paddingSmall))
 * Icon(modifier = Modifier.size(dimens.iconSizeStandard), ...)
 */
data class VoiceVpnDimens(
    val paddingTiny: Dp,
    val paddingSmall: Dp,
    val padding10: Dp,
    val paddingMedium: Dp,
    val iconSizeSmall: Dp,
    val iconSizeStandard: Dp,
    val progressBarHeight: Dp,
    val cornerRadiusMedium: Dp
)
