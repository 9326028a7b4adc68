/*
 * Builds a dark-only Material 3 theme from color and dimension resources and provides a
 * VoiceVpnDimens through LocalDimens. The color scheme, shapes, typography and dimens are rebuilt
 * from resources on each composition of this function. They are then passed into
 * CompositionLocalProvider and MaterialTheme, which wrap the content. In the shapes, extraSmall
 * uses corner_radius_small and every other size uses corner_radius_medium. primaryContainer and
 * surface share background_darker.
 */
package com.fast.voicevpn.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import com.fast.voicevpn.R

/**
 * Voice VPN Theme
 * Always uses a dark color scheme and provides [LocalDimens]
 *
 * Usage:
 * VoiceVpnTheme { YourContent() }
 */
@Composable
fun VoiceVpnTheme(
    content: @Composable () -> Unit
) {
    // Always use dark theme
    val colorScheme = darkColorScheme(
        primary = colorResource(id = R.color.primary),
        onPrimary = colorResource(id = R.color.text_color),
        primaryContainer = colorResource(id = R.color.background_darker),
        onPrimaryContainer = colorResource(id = R.color.text_color),
        secondary = colorResource(id = R.color.premium_color),
        onSecondary = colorResource(id = R.color.text_color),
        tertiary = colorResource(id = R.color.vpn_connecting),
        onTertiary = colorResource(id = R.color.text_color),
        background = colorResource(id = R.color.background),
        onBackground = colorResource(id = R.color.text_color),
        surface = colorResource(id = R.color.background_darker),
        onSurface = colorResource(id = R.color.text_color)
    )

    // Define shapes
    val shapes = Shapes(
        extraSmall = RoundedCornerShape(dimensionResource(id = R.dimen.corner_radius_small)),
        small = RoundedCornerShape(dimensionResource(id = R.dimen.corner_radius_medium)),
        medium = RoundedCornerShape(dimensionResource(id = R.dimen.corner_radius_medium)),
        large = RoundedCornerShape(dimensionResource(id = R.dimen.corner_radius_medium)),
        extraLarge = RoundedCornerShape(dimensionResource(id = R.dimen.corner_radius_medium))
    )

    // Define typography
    val typography = Typography(
        displayLarge = MaterialTheme.typography.displayLarge,
        displayMedium = MaterialTheme.typography.displayMedium,
        displaySmall = MaterialTheme.typography.displaySmall,
        headlineLarge = MaterialTheme.typography.headlineLarge,
        headlineMedium = MaterialTheme.typography.headlineMedium,
        headlineSmall = MaterialTheme.typography.headlineSmall,
        titleLarge = MaterialTheme.typography.titleLarge,
        titleMedium = MaterialTheme.typography.titleMedium,
        titleSmall = MaterialTheme.typography.titleSmall,
        bodyLarge = MaterialTheme.typography.bodyLarge,
        bodyMedium = MaterialTheme.typography.bodyMedium.copy(
            lineHeight = MaterialTheme.typography.bodyMedium.fontSize * 1.5f // 1.5x line height
        ),
        bodySmall = MaterialTheme.typography.bodySmall.copy(
            lineHeight = MaterialTheme.typography.bodySmall.fontSize * 1.5f // 1.5x line height
        ),
        labelLarge = MaterialTheme.typography.labelLarge,
        labelMedium = MaterialTheme.typography.labelMedium,
        labelSmall = MaterialTheme.typography.labelSmall
    )

    // Create dimensions
    val dimens = VoiceVpnDimens(
        paddingTiny = dimensionResource(id = R.dimen.padding_tiny),
        paddingSmall = dimensionResource(id = R.dimen.padding_small),
        padding10 = dimensionResource(id = R.dimen.padding_10),
        paddingMedium = dimensionResource(id = R.dimen.padding_medium),
        iconSizeSmall = dimensionResource(id = R.dimen.icon_size_small),
        iconSizeStandard = dimensionResource(id = R.dimen.icon_size_standard),
        progressBarHeight = dimensionResource(id = R.dimen.progress_bar_height),
        cornerRadiusMedium = dimensionResource(id = R.dimen.corner_radius_medium)
    )

    // LocalDimens is provided outside MaterialTheme, so the content and any composable under this
    // theme can read it. Reading LocalDimens.current without this provider throws "LocalDimens not
    // provided". Because it is a static CompositionLocal, a change to dimens recomposes the whole
    // provided subtree instead of only the readers.
    CompositionLocalProvider(LocalDimens provides dimens) {
        // The typography was copied from MaterialTheme.typography before this call, so it starts
        // from the enclosing theme, or the Material defaults when there is none. Only bodyMedium
        // and bodySmall change: their lineHeight becomes fontSize times 1.5. For example, a 14sp
        // bodyMedium gets a 21sp line height, and a 12sp bodySmall gets 18sp.
        MaterialTheme(
            colorScheme = colorScheme,
            typography = typography,
            shapes = shapes,
            content = content
        )
    }
}
