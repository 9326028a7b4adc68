/*
 * Lays out two secondary square ActionButtons in one full-width row, each with its own label, icon
 * and click callback.
 */
package com.fast.voicevpn.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.dimensionResource
import com.fast.voicevpn.R

/**
 * Two square action buttons side by side, each taking half of the row.
 */
@Composable
fun PairOfSquareButtons(
    leftLabel: String,
    leftIcon: ImageVector,
    onLeftButtonClick: () -> Unit,
    rightLabel: String,
    rightIcon: ImageVector,
    onRightButtonClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.padding))
    ) {
        // Both buttons have a weight of 1f, so each gets the same width, half of the row minus the
        // gap, however long its label is.
        ActionButton(
            text = leftLabel,
            leadingIcon = leftIcon,
            type = ActionButtonType.SecondarySquare,
            modifier = Modifier.weight(1f),
            onClick = onLeftButtonClick
        )
        ActionButton(
            text = rightLabel,
            leadingIcon = rightIcon,
            type = ActionButtonType.SecondarySquare,
            modifier = Modifier.weight(1f),
            onClick = onRightButtonClick
        )
    }
}
