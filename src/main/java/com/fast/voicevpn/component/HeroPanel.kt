/*
 * Renders a rounded header card filled with a two-color linear gradient. The card stacks a label,
 * a heavy headline, an optional subtitle, an optional full-width action button and a wrapping row
 * of stat chips. HeroPanel owns the layout and panel colors, and hands each HeroStat to the
 * private HeroStatChip, which draws that stat on a faint tint of its accent. Sizes come from
 * dimension resources; panel text uses the text_color resource, while chip text is fixed white.
 */
package com.fast.voicevpn.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.fast.voicevpn.R

/**
 * Default gradient ends are read from color resources when the composable runs, and callers may
 * override either one. maxItemsInEachRow defaults to Int.MAX_VALUE, so the FlowRow puts as many
 * chips on a row as the width allows.
 */
@Composable
fun HeroPanel(
    label: String,
    headline: String,
    stats: List<HeroStat>,
    subtitle: String? = null,
    subtitleColor: Color? = null,
    maxItemsInEachRow: Int = Int.MAX_VALUE,
    modifier: Modifier = Modifier,
    gradientStart: Color = colorResource(R.color.primary).copy(alpha = 0.35f),
    gradientEnd: Color = colorResource(R.color.background_darker),
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    val textColor = colorResource(R.color.text_color)
    // clip comes before background so the gradient is painted only inside the rounded shape;
    // heightIn sets just a minimum, so taller content grows the panel.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = dimensionResource(R.dimen.header_min_height))
            .clip(RoundedCornerShape(dimensionResource(R.dimen.corner_radius)))
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(gradientStart, gradientEnd),
                ),
            ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = dimensionResource(R.dimen.hero_padding_horizontal),
                    vertical = dimensionResource(R.dimen.hero_padding_vertical),
                ),
            verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.hero_content_spacing)),
        ) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelLarge,
                color = textColor.copy(alpha = 0.9f),
            )
            Text(
                text = headline,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Black,
                color = textColor,
            )
            // A null subtitle is left out entirely; without subtitleColor it takes the same 90%
            // alpha as the label.
            subtitle?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodyMedium,
                    color = subtitleColor ?: textColor.copy(alpha = 0.9f),
                )
            }
            // The button appears only when both the label and the callback are given, so passing
            // just one hides it.
            if (actionLabel != null && onAction != null) {
                ActionButton(
                    text = actionLabel,
                    type = ActionButtonType.SecondaryFullWidth,
                    onClick = onAction,
                )
            }
            // Chips wrap onto new rows; with maxItemsInEachRow = 2 and five stats, the rows hold
            // 2, 2 and 1 chips.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.padding_small)),
                verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.spacing_small)),
                maxItemsInEachRow = maxItemsInEachRow,
            ) {
                stats.forEach { HeroStatChip(stat = it) }
            }
        }
    }
}

/**
 * Draws one stat as a small rounded tile with its title above its value.
 */
@Composable
private fun HeroStatChip(
    stat: HeroStat,
) {
    // The tile background is the stat's accent at 15% alpha, so the white text stays on a light
    // wash of that color.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(dimensionResource(R.dimen.corner_radius_small)))
            .background(color = stat.accent.copy(alpha = 0.15f))
            .padding(
                horizontal = dimensionResource(R.dimen.padding_small),
                vertical = dimensionResource(R.dimen.padding_tiny),
            ),
        verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.spacing_1dp)),
    ) {
        // fontSize 10.sp overrides the size from labelSmall while keeping the rest of that style.
        Text(
            text = stat.title,
            style = MaterialTheme.typography.labelSmall,
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 10.sp,
        )
        Text(
            text = stat.value,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            color = Color.White,
        )
    }
}
