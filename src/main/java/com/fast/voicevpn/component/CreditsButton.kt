/*
 * Shows a tappable badge: a star and "Premium" label while BillingManager reports premium, and
 * otherwise a credit counter with a recurring light sweep and a pop animation when credit events
 * arrive. The companion's invoke collects the premium flow as Compose state and picks one of two
 * private badges. Both badges share the corner, min-width, border and padding dimensions and the
 * caller's modifier and onClick. The credit badge keeps its own displayed number, set both from
 * the credits parameter and from DBManager.creditEvents, so whichever changed last is what
 * appears.
 */
package com.fast.voicevpn.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

import com.fast.voicevpn.R
import com.fast.voicevpn.billing.BillingManager
import com.fast.voicevpn.db.DBManager

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/**
 * The private constructor means no instance is ever made, and CreditsButton(credits = ...)
 * resolves to the companion's composable invoke, so call sites read like a plain composable
 * function.
 */
class CreditsButton private constructor() {

    companion object {

        /**
         * Recomposes whenever the premium flow emits, switching badges in place. The modifier goes
         * on the outer Box of whichever badge is chosen.
         */
        @Composable
        operator fun invoke(
            credits: Int,
            modifier: Modifier = Modifier,
            onClick: () -> Unit = {}
        ) {
            // Applies a changes to ui premium and free version
            val isPremium by BillingManager.isPremium().collectAsState()

            // Premium Version Changes
            if (isPremium) {
                PremiumBadge(
                    modifier = modifier,
                    onClick = onClick
                )
            } else {
                // Free Version Changes
                CreditsBadge(
                    credits = credits,
                    modifier = modifier,
                    onClick = onClick
                )
            }
        }

        // Premium Version UI Design
        @Composable
        private fun PremiumBadge(
            modifier: Modifier = Modifier,
            onClick: () -> Unit
        ) {
            // The same shape is used for clip and border so the fill, ripple and outline all
            // follow one rounded outline.
            val corner = RoundedCornerShape(dimensionResource(R.dimen.corner_radius))

            // Order matters: clip comes before background and clickable, so the tinted fill and
            // the press ripple stay inside the rounded corners.
            Box(
                modifier = modifier
                    .defaultMinSize(minWidth = dimensionResource(R.dimen.credits_min_width))
                    .clip(corner)
                    .background(colorResource(R.color.premium_color).copy(alpha = 0.10f))
                    .border(dimensionResource(R.dimen.credits_border_width), colorResource(R.color.premium_color), corner)
                    .clickable(onClick = onClick),
                contentAlignment = Alignment.CenterStart
            ) {
                Row(
                    modifier = Modifier.padding(
                        horizontal = dimensionResource(R.dimen.credits_padding_horizontal),
                        vertical = dimensionResource(R.dimen.credits_padding_vertical)
                    ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Unlike the coin icon in the free badge, this icon carries a content
                    // description, so accessibility services can announce the premium state.
                    Icon(
                        imageVector = Icons.Filled.Star,
                        contentDescription = "Premium",
                        modifier = Modifier.size(dimensionResource(R.dimen.premium_icon_size)),
                        tint = colorResource(R.color.premium_color)
                    )
                    Spacer(Modifier.width(dimensionResource(R.dimen.credits_spacer_width)))
                    Column {
                        Text(
                            text = "Premium",
                            style = TextStyle(
                                color = colorResource(R.color.premium_color),
                                fontSize = with(LocalDensity.current) {
                                    // Converting a Dp resource to sp through LocalDensity divides
                                    // out the user's font scale, so this label keeps the same
                                    // pixel size whatever the system text size setting is.
                                    dimensionResource(R.dimen.premium_text_size).toSp()
                                },
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                }
            }
        }

        // Free Version UI Design
        @Composable
        private fun CreditsBadge(
            credits: Int,
            modifier: Modifier = Modifier,
            onClick: () -> Unit
        ) {
            val corner = RoundedCornerShape(dimensionResource(R.dimen.corner_radius))

            // The glow runs from -1 to 1. At -1 the highlight band is centred on the left edge,
            // and at 1 it is centred on the right edge.
            val glow = remember { Animatable(-1f) }
            val popScale = remember { Animatable(1f) }
            val popAlpha = remember { Animatable(1f) }

            // Holds the number on screen apart from the credits parameter, so an event's
            // balanceAfter can appear before the caller passes a new value.
            val shown = remember { mutableStateOf(credits) }

            // Glow animation
            LaunchedEffect(Unit) {
                // The first sweep starts after 5 s. Each cycle then takes 600 ms to cross, pauses
                // 5 s and snaps back, and the loop runs until the badge leaves composition.
                delay(5000)
                glow.snapTo(-1f)
                while (true) {
                    glow.animateTo(
                        1f,
                        tween(durationMillis = 600, easing = FastOutSlowInEasing)
                    )
                    delay(5000)
                    glow.snapTo(-1f)
                }
            }

            // Credits change animation
            LaunchedEffect(Unit) {
                // collectLatest cancels an unfinished animation when a newer event arrives, so a
                // quick second event restarts the pop from 1.2. An event with delta 0 changes
                // neither the number nor the scale, but still eases alpha back to 1, which
                // finishes a fade cut short by a cancelled earlier event.
                DBManager.creditEvents.collectLatest { event ->
                    if (event.delta != 0) {
                        shown.value = event.balanceAfter
                        // animateTo suspends, so the steps run in sequence: scale eases from 1.2
                        // back to 1 over 500 ms, then alpha goes from 0.5 to 1 over another 500
                        // ms, about one second in all.
                        popScale.snapTo(1.2f)
                        popAlpha.snapTo(0.5f)
                        popScale.animateTo(1f, tween(500, easing = FastOutSlowInEasing))
                    }
                    popAlpha.animateTo(1f, tween(500))
                }
            }

            // Keyed on credits, so this runs on first composition and again on every new parameter
            // value, overwriting any number set by an event.
            LaunchedEffect(credits) { shown.value = credits }

            // Faint white at both ends and brighter white in the middle, which forms the moving
            // highlight band.
            val gradient = listOf(
                Color(0x33FFFFFF),
                Color(0xCCFFFFFF),
                Color(0x33FFFFFF)
            )

            Box(
                modifier = modifier
                    .defaultMinSize(minWidth = dimensionResource(R.dimen.credits_min_width))
                    .clip(corner)
                    .border(dimensionResource(R.dimen.credits_border_width), colorResource(R.color.credits_border), corner)
                    .clickable(onClick = onClick),
                contentAlignment = Alignment.CenterStart
            ) {
                // Reading glow.value during composition makes this content recompose on every
                // animation frame. The Canvas lambda then draws with the captured value.
                val glowValue = glow.value
                val radius = dimensionResource(R.dimen.corner_radius)
                Canvas(Modifier.matchParentSize()) {
                    val w = size.width
                    // The band is 0.3w wide and starts at ((g + 1) / 2 - 0.15) * w. For g = -1 it
                    // spans -0.15w to 0.15w, for g = 0 it spans 0.35w to 0.65w, and for g = 1 it
                    // spans 0.85w to 1.15w. Outside the band the gradient clamps to its end
                    // colour, so the whole badge keeps a faint white wash.
                    val shift = ((glowValue + 1f) / 2f - 0.15f) * w
                    val brush = Brush.linearGradient(
                        colors = gradient,
                        start = Offset(shift, 0f),
                        end = Offset(shift + w * 0.3f, 0f)
                    )
                    // A rounded rectangle covering the full canvas, used to keep the sweep inside
                    // the badge's corners.
                    val clip = Path().apply {
                        addRoundRect(
                            RoundRect(
                                rect = Rect(0f, 0f, size.width, size.height),
                                cornerRadius = CornerRadius(
                                    radius.value
                                )
                            )
                        )
                    }
                    // The clip is applied between save and restore, inside try/finally, so it is
                    // undone even if drawing throws and does not carry over to later drawing on
                    // this canvas.
                    val savedSize = drawContext.size
                    drawContext.canvas.save()
                    try {
                        drawContext.transform.clipPath(clip)
                        drawRect(brush, alpha = 0.6f, blendMode = BlendMode.SrcOver)
                    } finally {
                        drawContext.canvas.restore()
                        drawContext.size = savedSize
                    }
                }

                Row(
                    modifier = Modifier.padding(
                        horizontal = dimensionResource(R.dimen.credits_padding_horizontal),
                        vertical = dimensionResource(R.dimen.credits_padding_vertical)
                    ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The coin is decorative, so it has no content description. It shares its tint
                    // with the border and the number.
                    Icon(
                        painter = painterResource(R.drawable.coins1),
                        contentDescription = null,
                        modifier = Modifier.size(dimensionResource(R.dimen.credits_icon_size)),
                        tint = colorResource(R.color.credits_border)
                    )
                    Spacer(Modifier.width(dimensionResource(R.dimen.credits_spacer_width)))
                    // graphicsLayer scales and fades only how the number is drawn, not its layout
                    // size, so the row does not shift during the pop. Scaling is around the
                    // layer's centre.
                    Box(
                        modifier = Modifier.graphicsLayer(
                            scaleX = popScale.value,
                            scaleY = popScale.value,
                            alpha = popAlpha.value
                        ),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(
                            text = "${shown.value}",
                            color = colorResource(R.color.credits_border)
                        )
                    }
                    // A trailing gap after the number, matching the spacer between the icon and
                    // the number.
                    Spacer(Modifier.width(dimensionResource(R.dimen.credits_spacer_width)))
                }
            }
        }
    }
}
