/*
 * Draws an icon button showing the back-arrow vector drawable, labelled "Back" for accessibility,
 * which calls the supplied callback when tapped.
 */
package com.fast.voicevpn.activity

import androidx.compose.ui.res.vectorResource

@androidx.compose.runtime.Composable
internal fun StatsBackButton(onBack: () -> Unit) {
    androidx.compose.material3.IconButton(
        onClick = onBack,
        content = {
            androidx.compose.material3.Icon(
                androidx.compose.ui.graphics.vector.ImageVector.vectorResource(
                    id = com.fast.voicevpn.R.drawable.ic_arrow_back_24,
                ),
                contentDescription = "Back",
            )
        },
    )
}
