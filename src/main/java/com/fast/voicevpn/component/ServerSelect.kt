/*
 * Draws a full-width, 58 dp tappable bar that shows the chosen server, or an automatic-choice
 * label when there is none, and passes taps to the caller's onClick. It holds no state of its own:
 * the caller owns the selection and must recompose with a new Server for the bar to change. Inside
 * a rounded, translucent Surface, a Row lays out a flag, a two-line label column and a trailing
 * arrow.
 */
package com.fast.voicevpn.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.fast.voicevpn.R
import com.fast.voicevpn.db.entity.Server

/**
 * A null selectedServer stands for automatic selection and changes both the flag text and the
 * displayed name.
 */
@Composable
fun ServerSelect(
    selectedServer: Server?,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The caller's modifier is applied first, then the full width, fixed height, semantics label
    // and click handler. Because clickable comes last, the whole sized bar reacts to taps.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .height(58.dp)
            .semantics { contentDescription = "server_picker" }
            .clickable(onClick = onClick),

        shape = RoundedCornerShape(dimensionResource(R.dimen.corner_radius)),
        color = colorResource(R.color.background_darker).copy(alpha = 0.85f),
        border = BorderStroke(1.dp, colorResource(R.color.light_glowing).copy(alpha = 0.1f))
    ) {

        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = dimensionResource(R.dimen.padding_large)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {

            // With no server selected, an empty country code is passed instead of null.
            val flagEmoji = countryCodeToEmoji(selectedServer?.countryCode ?: "")

            // Falls back to the localized automatic-choice string, so this line needs a composable
            // context for stringResource.
            val name = selectedServer?.name ?: stringResource(R.string.automatic_server_choice)

            Text(
                text = flagEmoji,
                modifier = Modifier.padding(end = dimensionResource(R.dimen.padding)),
                style = MaterialTheme.typography.titleLarge
            )

            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.choose_server),
                    color = Color.White,
                    style = MaterialTheme.typography.labelMedium,
                )

                Text(
                    text = name,
                    color = Color.White,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }

            // The weighted spacer takes all leftover row width, which pushes the arrow icon to the
            // far end whatever the name's length.
            Spacer(Modifier.weight(1f))

            // The icon has no click handler of its own; taps on it reach the Surface's onClick.
            Icon(
                imageVector = Icons.Outlined.KeyboardArrowDown,
                contentDescription = "Expand",
                tint = Color.White
            )
        }
    }

}
