/*
 * Draws a full-width, rounded, primary-coloured button that runs onClick when tapped and shows the
 * given title centred in bold, in a dark background colour.
 */
package com.fast.voicevpn.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import com.fast.voicevpn.R

@Composable
fun UniversalButton(title: String, onClick: () -> Unit) {
    // Read once so the Surface's content colour and the Text's explicit colour always match.
    val textColor = colorResource(id = R.color.background_darker)
    // The onClick overload of Surface makes the whole bar the tap target, not only the text;
    // height, corner radius and tonal elevation all come from dimension resources.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(dimensionResource(id = R.dimen.action_button_height_primary)),
        shape = RoundedCornerShape(dimensionResource(id = R.dimen.corner_radius)),
        color = colorResource(id = R.color.primary),
        contentColor = textColor,
        tonalElevation = dimensionResource(id = R.dimen.padding_tiny),
        onClick = onClick
    ) {
        // Horizontal padding keeps long titles clear of the rounded edges while the title stays
        // centred.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = dimensionResource(id = R.dimen.padding_large)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = title,
                color = textColor,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}
