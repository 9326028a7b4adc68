/*
 * Draws a drawable resource through Material's Icon, so it gets the default icon size; a null
 * contentDescription marks it decorative to accessibility services.
 */
package com.fast.voicevpn.component

import androidx.annotation.DrawableRes
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource

/**
 * An icon from a drawable resource, tinted with the current content colour.
 */
@Composable
fun CustomIcon(
    @DrawableRes drawable: Int,
    contentDescription: String?,
    modifier: Modifier = Modifier
) {
    Icon(
        painter = painterResource(id = drawable),
        contentDescription = contentDescription,
        modifier = modifier
    )
}
