/*
 * Shows a full-screen status card for a purchase that is processing, has succeeded or has failed,
 * chosen by an integer code read from a provider lambda. On first composition the card fades in
 * and rises into place. The code then picks the title, subtitle, button label, accent color and
 * icon. A success code also starts a confetti burst behind the card. When the code is not 0, a
 * button calls onDone; while processing, a small spacer takes its place.
 */
package com.fast.voicevpn.component

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Error
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.fast.voicevpn.R
import java.util.concurrent.TimeUnit
import nl.dionsegijn.konfetti.compose.KonfettiView
import nl.dionsegijn.konfetti.core.Party
import nl.dionsegijn.konfetti.core.Position
import nl.dionsegijn.konfetti.core.emitter.Emitter

@Composable
fun PurchaseProcessingScreen(
    stateProvider: () -> Int,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The code is read here, so a change in what the provider returns re-runs this function. 0
    // means processing, 1 success and 2 error. Any other value gets the processing texts and
    // primary color, an empty icon circle, and a button with empty text, since the button check is
    // only state != 0.
    val state = stateProvider()

    // --- Animation Entrance ---
    var isVisible by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { isVisible = true }

    // Alpha goes from 0 to 1 over 600 ms.
    val fadeAlpha by animateFloatAsState(
        targetValue = if (isVisible) 1f else 0f,
        animationSpec = tween(durationMillis = 600),
        label = "purchase_fade"
    )
    // Runs for the same 600 ms as the fade, so the card rises 24 dp while it fades in.
    val slideOffset by animateDpAsState(
        targetValue = if (isVisible) 0.dp else 24.dp,
        animationSpec = tween(durationMillis = 600),
        label = "purchase_slide"
    )

    // Kept across recompositions and only ever set to true. Once a success code has been seen, the
    // confetti stays composed even if the code later changes to 2.
    var showConfetti by remember { mutableStateOf(false) }
    // Keyed on state, so it re-runs on every change of the code, not just once.
    LaunchedEffect(state) {
        if (state == 1) showConfetti = true
    }

    val primary = colorResource(R.color.primary)
    val background = colorResource(R.color.background)
    val backgroundDarker = colorResource(R.color.background_darker)
    // Top-to-bottom gradient from the darker background at 95% alpha to the normal background at
    // 92% alpha.
    val backgroundBrush = Brush.verticalGradient(
        listOf(
            backgroundDarker.copy(alpha = 0.95f),
            background.copy(alpha = 0.92f),
        ),
    )
    val surfaceColor = background.copy(alpha = 0.96f)
    val textColor = colorResource(R.color.text_color)
    val successColor = colorResource(R.color.success)
    val errorColor = MaterialTheme.colorScheme.error

    // The processing case has an empty button label because no button is shown for code 0.
    val (title, subtitle, buttonText) = when (state) {
        1 -> Triple(stringResource(R.string.purchase_success_title), stringResource(R.string.purchase_success_subtitle), stringResource(R.string.purchase_success_button))
        2 -> Triple(stringResource(R.string.purchase_error_title), stringResource(R.string.purchase_error_subtitle), stringResource(R.string.purchase_error_button))
        else -> Triple(stringResource(R.string.purchase_processing_title), stringResource(R.string.purchase_processing_subtitle), "")
    }

    // Tints the icon circle, its fill at 15% alpha and its border at 40% alpha. Code 1 maps to the
    // success color, code 2 to the theme error color, and anything else to primary.
    val statusColor = when (state) {
        1 -> successColor
        2 -> errorColor
        else -> primary
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(backgroundBrush)
            .padding(horizontal = dimensionResource(R.dimen.padding_large)),
    ) {
        if (showConfetti) {
            // One burst fires in all directions (spread 360) from the point at half the width and
            // 30% of the height. Particle speeds run from 0 to 30 and are slowed by damping 0.9.
            // The emitter runs for 100 ms and is capped at 100 particles. It is drawn before the
            // Column, so it sits behind the card.
            KonfettiView(
                modifier = Modifier.fillMaxSize(),
                parties = listOf(
                    Party(
                        spread = 360,
                        speed = 0f,
                        maxSpeed = 30f,
                        damping = 0.9f,
                        colors = listOf(primary.toArgb(), successColor.toArgb(), MaterialTheme.colorScheme.secondary.toArgb(), 0xFFFFFF00.toInt()),
                        position = Position.Relative(0.5, 0.3),
                        emitter = Emitter(duration = 100, TimeUnit.MILLISECONDS).max(100),
                    ),
                ),
            )
        }

        // The offset and alpha apply to the whole card, so it moves and fades as one piece. The
        // alpha is read inside the graphicsLayer block, so fade frames update the layer rather
        // than the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .offset(y = slideOffset)
                .graphicsLayer { alpha = fadeAlpha },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Full-width card with a 1 dp glowing border, a shadow, and a tonal elevation over a
            // nearly opaque background.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(dimensionResource(R.dimen.corner_radius)),
                color = surfaceColor,
                contentColor = textColor,
                tonalElevation = 10.dp,
                shadowElevation = 14.dp,
                border = BorderStroke(1.dp, colorResource(R.color.light_glowing)),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(dimensionResource(R.dimen.padding_large)),
                    verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.padding_large)),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // --- Animated Status Icon ---
                    Box(
                        modifier = Modifier
                            .size(128.dp)
                            .background(statusColor.copy(alpha = 0.15f), RoundedCornerShape(64.dp))
                            .border(1.dp, statusColor.copy(alpha = 0.4f), RoundedCornerShape(64.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // There is no else branch, so a code outside 0..2 leaves the 128 dp circle
                        // empty.
                        when (state) {
                            0 -> { // Processing
                                // A 64 dp spinner centred in the 128 dp circle; the check and
                                // error icons are 70 dp.
                                CircularProgressIndicator(
                                    modifier = Modifier.size(64.dp),
                                    color = primary,
                                    strokeWidth = 6.dp
                                )
                            }
                            1 -> { // Success
                                Icon(
                                    imageVector = Icons.Rounded.CheckCircle,
                                    contentDescription = "Success",
                                    modifier = Modifier.size(70.dp),
                                    tint = successColor
                                )
                            }
                            2 -> { // Error
                                Icon(
                                    imageVector = Icons.Rounded.Error,
                                    contentDescription = "Error",
                                    modifier = Modifier.size(70.dp),
                                    tint = errorColor
                                )
                            }
                        }
                    }

                    // Title and subtitle are grouped in their own column with a small spacer. This
                    // keeps them closer together than the padding_large gap between the outer
                    // column's items.
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = title,
                            style = MaterialTheme.typography.titleLarge,
                            color = textColor,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(modifier = Modifier.height(dimensionResource(R.dimen.padding_small)))
                        Text(
                            text = subtitle,
                            style = MaterialTheme.typography.bodyMedium,
                            color = textColor.copy(alpha = 0.8f),
                            textAlign = TextAlign.Center,
                        )
                    }

                    // Success and error both use the same onDone callback; only the label differs,
                    // as chosen above.
                    if (state != 0) {
                        UniversalButton(
                            buttonText,
                            onClick = onDone,
                        )
                    } else {
                        // Takes the button's place while processing. It still gets the outer
                        // column's padding_large gap above it.
                        Spacer(modifier = Modifier.height(4.dp))
                    }
                }
            }
        }
    }
}
