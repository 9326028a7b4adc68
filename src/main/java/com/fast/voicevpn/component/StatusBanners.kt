/*
 * Draws warning banners for the main screen: one for a missing permission, with an action button,
 * and one for lost connectivity, with no action. Each returns early when it is not visible, so a
 * hidden banner takes no space. Both draw through the private BannerRow, which supplies the
 * warning background, the icon, the message and a trailing action slot. Callers decide visibility;
 * the banners only decide how to draw.
 */
package com.fast.voicevpn.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.fast.voicevpn.R

/**
 * Banner over the top of the main screen telling that a permission is missing, with one action
 * to grant it. Nothing is drawn while [visible] is false.
 */
@Composable
fun PermissionStatusBanner(
    visible: Boolean,
    message: String,
    actionLabel: String,
    onAction: () -> Unit,
    modifier: Modifier = Modifier
) {
    if (!visible) return
    // The NotificationsOff icon is fixed here, whatever permission the message is about.
    BannerRow(Icons.Default.NotificationsOff, message, modifier) {
        TextButton(onClick = onAction) {
            Text(text = actionLabel, color = colorResource(R.color.primary), fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Banner shown while the device has had no validated internet connection for a while.
 */
@Composable
fun OfflineBanner(
    visible: Boolean,
    modifier: Modifier = Modifier
) {
    if (!visible) return
    // The message comes from a string resource, and the empty lambda leaves the action slot blank.
    BannerRow(Icons.Default.CloudOff, stringResource(R.string.offline_warning), modifier) {}
}

/**
 * background is applied before padding, so the warning colour also fills the padded area out to
 * the row's edges.
 */
@Composable
private fun BannerRow(
    icon: ImageVector,
    message: String,
    modifier: Modifier,
    action: @Composable () -> Unit
) {
    Row(
        modifier = modifier
            .background(colorResource(R.color.warning_background))
            .padding(
                horizontal = dimensionResource(R.dimen.padding),
                vertical = dimensionResource(R.dimen.padding_small)
            ),
        horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.padding_small)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description, so accessibility services read only the message.
        Icon(imageVector = icon, contentDescription = null, tint = colorResource(R.color.text_color))
        Text(
            text = message,
            color = colorResource(R.color.text_color),
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f)
        )
        action()
    }
}
