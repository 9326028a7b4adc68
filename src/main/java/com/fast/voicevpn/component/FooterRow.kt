/*
 * Shows a centered two-line footer in a column: a fixed build label above a line with the install
 * ID from the given Settings, both full width, in the same text color and differing only in type
 * size.
 */
package com.fast.voicevpn.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.style.TextAlign
import com.fast.voicevpn.R
import com.fast.voicevpn.Settings

/**
 * The modifier only styles the outer Column; settings has no default and must be passed.
 */
@Composable
fun FooterRow(modifier: Modifier = Modifier,
              settings: Settings) {
    // Alignment.Start barely matters here, because each Text fills the width and centers itself.
    Column(verticalArrangement = Arrangement.spacedBy(dimensionResource(
        R.dimen.padding_small)),
        horizontalAlignment = Alignment.Start,
        modifier = modifier) {
        // This label is a hard-coded literal, so it changes only when this line is edited.
        Text(
            text = "Version 3.1.9 (build 319, release)",
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(R.color.text_color),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
        // A string template shows a null installID as the text "null".
        Text(
            text = "Referral ID: ${settings.installID}",
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(R.color.text_color),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
