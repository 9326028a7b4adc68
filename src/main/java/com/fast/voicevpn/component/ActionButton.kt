/*
 * Draws a clickable Material 3 Surface styled by one of three ActionButtonType values, picking
 * container color, content color, border, size and a default trailing icon from the type and the
 * enabled flag. The label and icons are then handed to ActionButtonContent. The enabled flag and
 * an optional fallback click together decide whether a tap is accepted and which callback runs.
 */
package com.fast.voicevpn.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardDoubleArrowRight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.dp
import com.fast.voicevpn.R

@Composable
fun ActionButton(
    text: String,
    leadingIcon: ImageVector? = null,
    type: ActionButtonType,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    fallbackClick: (() -> Unit)? = null,
    endIcon: ImageVector? = null,
    onClick: () -> Unit
) {
    // Fails with IllegalArgumentException during composition when a SecondarySquare has no leading
    // icon; the other types accept a null icon.
    require(type != ActionButtonType.SecondarySquare || leadingIcon != null) {
        "SecondarySquare buttons require a leading icon."
    }
    val shape = MaterialTheme.shapes.large

    // The Triple holds container color, content color and an optional border, in that order, and
    // the disabled values below read from it.
    val defaultColors = when (type) {
        ActionButtonType.SecondarySquare -> Triple(
            colorResource(id = R.color.background).copy(alpha = 0.8f),
            colorResource(id = R.color.text_color),
            null
        )

        ActionButtonType.PrimaryFullWidth -> Triple(
            colorResource(id = R.color.primary).copy(alpha = 0.2f),
            colorResource(id = R.color.text_color),
            BorderStroke(1.dp, colorResource(id = R.color.primary).copy(alpha = 0.3f))
        )

        ActionButtonType.SecondaryFullWidth -> Triple(
            colorResource(id = R.color.primary),
            colorResource(id = R.color.background_darker),
            null
        )
    }

    // SecondaryFullWidth has a solid primary fill, so when disabled it switches to a faint
    // text-color fill; the other types set their container alpha to 0.6, replacing, for example,
    // PrimaryFullWidth's 0.2.
    val disabledContainer = if (type == ActionButtonType.SecondaryFullWidth) {
        colorResource(id = R.color.text_color).copy(alpha = 0.12f)
    } else {
        defaultColors.first.copy(alpha = 0.6f)
    }
    val disabledContent = colorResource(id = R.color.text_color).copy(alpha = 0.5f)
    // Only PrimaryFullWidth gets a distinct disabled border, at 0.15 alpha instead of 0.3; the
    // other types have no border in either state.
    val disabledBorder = when (type) {
        ActionButtonType.PrimaryFullWidth -> BorderStroke(
            1.dp,
            colorResource(id = R.color.primary).copy(alpha = 0.15f)
        )

        else -> defaultColors.third
    }

    val containerColor = if (enabled) defaultColors.first else disabledContainer
    val contentColor = if (enabled) defaultColors.second else disabledContent
    val border = if (enabled) defaultColors.third else disabledBorder

    // Size constraints are chained onto the caller's modifier, so anything the caller set on it
    // still applies.
    val sizeModifier = when (type) {
        ActionButtonType.SecondarySquare -> modifier.heightIn(min = 80.dp, max = 96.dp)
        ActionButtonType.PrimaryFullWidth -> modifier
            .fillMaxWidth()
            .height(dimensionResource(id = R.dimen.action_button_height_primary))
        ActionButtonType.SecondaryFullWidth -> modifier
            .fillMaxWidth()
            .height(dimensionResource(id = R.dimen.action_button_height_primary))
    }

    // An explicit endIcon always wins; without one, only PrimaryFullWidth shows the double-arrow
    // icon.
    val trailingIcon = endIcon ?: when (type) {
        ActionButtonType.PrimaryFullWidth -> Icons.Outlined.KeyboardDoubleArrowRight
        else -> null
    }

    // A disabled button stays clickable when a fallback click is supplied.
    val isEnabled = enabled || fallbackClick != null
    // The lambda is rebuilt whenever enabled, fallbackClick or onClick changes, so a tap never
    // calls an outdated callback. If the button is disabled and has no fallback, the Surface is
    // disabled too and this lambda is never called.
    val surfaceOnClick: () -> Unit = remember(enabled, fallbackClick, onClick) {
        {
            when {
                enabled -> onClick.invoke()
                fallbackClick != null -> fallbackClick.invoke()
            }
        }
    }

    Surface(
        onClick = surfaceOnClick,
        enabled = isEnabled,
        modifier = sizeModifier,
        shape = shape,
        color = containerColor,
        contentColor = contentColor,
        border = border
    ) {
        // contentColor is passed on explicitly, so the label and icons use the disabled color when
        // the button is off.
        ActionButtonContent(
            type = type,
            icon = leadingIcon,
            label = text,
            contentColor = contentColor,
            endIcon = trailingIcon
        )
    }
}
