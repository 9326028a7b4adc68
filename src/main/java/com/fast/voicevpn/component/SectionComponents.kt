package com.fast.voicevpn.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import com.fast.voicevpn.R

/**
 * A themed Card with consistent padding and rounded corners used for grouping content.
 *
 * @param title Card header title.
 * @param modifier Modifier applied to the Card.
 * @param content Column content displayed inside the card below the title divider.
 */
@Composable
fun SectionCard(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // The caller's modifier is applied first and fillMaxWidth is chained after it, so the card
    // always takes the full width the caller's constraints allow.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(dimensionResource(R.dimen.corner_radius_medium)),
        colors = CardDefaults.cardColors(containerColor = colorResource(R.color.background_darker))
    ) {
        // spacedBy also applies to children emitted by content, because content runs in this same
        // Column scope. The title, the divider and every content child are separated by
        // padding_small.
        Column(
            modifier = Modifier.padding(dimensionResource(R.dimen.padding_card)),
            verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.padding_small))
        ) {
            // Card header
            Text(
                title,
                color = colorResource(R.color.text_color),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )

            HorizontalDivider(color = colorResource(R.color.light_glowing))

            // Card content
            content()
        }
    }
}

/**
 * A simple section title with theme-aware styling.
 *
 * @param title Title text.
 * @param modifier Modifier to be applied to the title Text.
 * @param color Text color (default: text_color).
 */
@Composable
fun SectionTitle(
    title: String,
    modifier: Modifier = Modifier,
    color: Color = colorResource(R.color.text_color)
) {
    // This uses the same weight and style as the SectionCard header, so both should be changed
    // together.
    Text(
        text = title,
        modifier = modifier,
        color = color,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium
    )
}

/**
 * A compact row that shows a label on the left and value on the right.
 *
 * @param label Left side label.
 * @param value Right side value.
 * @param color Text color for the value (default: text_color).
 * @param modifier Modifier applied to the row container.
 */
@Composable
fun LabeledValueRow(
    label: String,
    value: String,
    color: Color = colorResource(R.color.text_color),
    modifier: Modifier = Modifier
) {
    // SpaceBetween keeps the label at the left edge and the value at the right edge. Top alignment
    // keeps their first lines level if either one wraps.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // The label colour is fixed at prime_light with 75% alpha. The color parameter only
        // affects the value text.
        Text(
            text = label,
            color = colorResource(R.color.prime_light).copy(alpha = 0.75f),
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            text = value,
            color = color,
            fontWeight = FontWeight.Normal,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Small helper for showing a short informational row (icon + title + subtitle).
 *
 * @param icon Leading icon vector (default: Info).
 * @param title Short title text.
 * @param subtitle Supporting text.
 * @param modifier Modifier on the container.
 * @param tint Icon tint.
 */
@Composable
fun InfoMessageRow(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    icon: ImageVector = Icons.Default.Info,
    tint: Color = colorResource(R.color.primary)
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.spacing_small)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null contentDescription makes the icon decorative, so screen readers announce only the
        // title and subtitle. With CenterVertically on the row, the top padding moves the icon
        // below the row's centre line.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.padding(top = dimensionResource(R.dimen.spacing_tiny)),
            tint = tint
        )
        Column(modifier = Modifier, verticalArrangement = Arrangement.Top) {
            Text(
                text = title,
                color = colorResource(R.color.text_color),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall
            )
            // The subtitle uses 85% alpha so it appears dimmer than the title above it.
            Text(
                text = subtitle,
                color = colorResource(R.color.text_color).copy(alpha = 0.85f),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
