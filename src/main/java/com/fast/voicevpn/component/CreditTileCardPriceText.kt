package com.fast.voicevpn.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.fast.voicevpn.billing.CreditTileModel

/**
 * Price text
 */
internal fun CreditTileCardPriceText(
    tile: CreditTileModel,
): @Composable RowScope.() -> Unit = {
    Text(
        text = tile.price ?: "...",
        fontWeight = FontWeight.Bold,
    )
}
