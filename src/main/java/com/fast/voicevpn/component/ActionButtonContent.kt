/*
 * Lays out an action button's icon and label according to its type. SecondarySquare gets a centred
 * column with the icon above a label of up to two lines. Every other type gets a start-aligned row
 * with a bold one-line label and optional trailing icon. Icons have no content description and
 * share the label's colour. In the row a missing leading icon also drops its gap, while the column
 * always keeps its spacer.
 */
package com.fast.voicevpn.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.fast.voicevpn.R

/**
 * Inside of an ActionButton: a square button stacks the icon over the label, the full-width types
 * lay out leading icon, label and trailing icon in one row.
 */
@Composable
internal fun ActionButtonContent(
    type: ActionButtonType,
    icon: ImageVector?,
    label: String,
    contentColor: Color,
    endIcon: ImageVector?
) {
    // Only SecondarySquare takes the column; every other value falls through to the row.
    if (type == ActionButtonType.SecondarySquare) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(dimensionResource(R.dimen.padding_small)),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // No content description: the label text carries the meaning for accessibility.
            icon?.let { Icon(imageVector = it, contentDescription = null, tint = contentColor) }
            // This spacer stays even when icon is null, so the label then sits a little below the
            // centre.
            Spacer(modifier = Modifier.height(dimensionResource(R.dimen.padding_tiny)))
            // Up to two centred lines, ending in an ellipsis when a longer label does not fit the
            // square's width.
            Text(
                text = label,
                color = contentColor,
                style = MaterialTheme.typography.labelLarge,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    } else {
        // Padding is horizontal only; vertical centring comes from CenterVertically within the
        // full height.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = dimensionResource(R.dimen.padding_large)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The spacer sits inside let, so no gap precedes the label when there is no leading
            // icon.
            icon?.let {
                Icon(imageVector = it, contentDescription = null, tint = contentColor)
                Spacer(modifier = Modifier.width(dimensionResource(R.dimen.padding)))
            }
            // The label takes the free width, which pushes the trailing icon to the end edge.
            Text(
                text = label,
                color = contentColor,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            // A null end icon leaves the weighted label the whole remaining width.
            endIcon?.let { Icon(imageVector = it, contentDescription = null, tint = contentColor) }
        }
    }
}
