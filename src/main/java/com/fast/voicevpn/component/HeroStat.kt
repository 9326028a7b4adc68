/*
 * Holds one statistic's title, its value as display text, and an accent color.
 */
package com.fast.voicevpn.component

import androidx.compose.ui.graphics.Color

data class HeroStat(
    val title: String,
    val value: String,
    val accent: Color
)
