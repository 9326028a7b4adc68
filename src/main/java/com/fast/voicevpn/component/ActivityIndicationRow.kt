/*
 * Shows a connection status row. While `active` is true, it polls `TProxyService.stats` once a
 * second and shows the total bytes moved plus download and upload speeds. While `active` is false,
 * it shows a tap-to-connect prompt between two arrow icons. The polling effect writes three
 * remembered long states, and the text reads them, so each poll causes a recomposition.
 * `formatBytes` and `formatSpeed` turn raw counts into 1024-based units. While active, the content
 * pulses in opacity, and the row is clickable only when `onClick` is given.
 */
package com.fast.voicevpn.component

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.fast.voicevpn.R
import com.fast.voicevpn.service.TProxyService
import kotlin.math.log
import kotlin.math.pow
import kotlinx.coroutines.delay

@Composable
fun ActivityIndicationRow(
    active: Boolean,
    onClick: (() -> Unit)? = null
) {

    // These states outlive recompositions but are not reset when `active` turns false; the
    // inactive layout simply does not show them.
    val totalBytes = remember { mutableLongStateOf(0L) }
    val uploadSpeed = remember { mutableLongStateOf(0L) }
    val downloadSpeed = remember { mutableLongStateOf(0L) }

    // The effect enters composition when `active` becomes true and is cancelled when it becomes
    // false. The `Unit` key keeps it from restarting while `active` stays true.
    if (active) {
        LaunchedEffect(Unit) {
            var prevTx = 0L
            var prevRx = 0L

            // Elements 1 and 3 are seeded as the baseline, so the first tick shows one second of
            // traffic instead of the whole running total. If stats are null here, the baselines
            // stay 0 and the first speeds equal the full totals.
            val initialStats = TProxyService.stats
            if (initialStats != null) {
                prevTx = initialStats[1]
                prevRx = initialStats[3]
            }

            while (true) {
                // The one-second wait makes each difference a bytes-per-second figure. `delay` is
                // cancellable, so this endless loop stops when the effect leaves composition.
                delay(1000)

                val stats = TProxyService.stats
                // A null reading skips the tick without moving the baselines, so the next
                // difference spans more than one second.
                if (stats != null) {
                    val currentTx = stats[1]
                    val currentRx = stats[3]

                    totalBytes.longValue = currentTx + currentRx
                    // A counter that drops, say from 5000 to 200, would give a negative
                    // difference; it is clamped to 0 instead.
                    uploadSpeed.longValue = (currentTx - prevTx).coerceAtLeast(0L)
                    downloadSpeed.longValue = (currentRx - prevRx).coerceAtLeast(0L)
                    prevTx = currentTx
                    prevRx = currentRx
                }
            }
        }
    }

    // Alpha is chosen by whether the row is active; the pulse runs only while active
    val alphaValue = if (active) {
        // The transition exists only on active compositions. It swings opacity from 0.6 to 1 over
        // 1400 ms and back again, repeating without end.
        val infiniteTransition = rememberInfiniteTransition(label = "activity_pulse")
        val pulseAlpha = infiniteTransition.animateFloat(
            initialValue = 0.6f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = 1400,
                    easing = FastOutSlowInEasing
                ),
                repeatMode = RepeatMode.Reverse
            ),
            label = "activity_alpha"
        )
        pulseAlpha.value
    } else {
        1f
    }

    // Padding comes before clip and background, so the tinted shape is inset from the edges.
    // `alpha` comes after `background`, so only the content drawn inside it pulses while the
    // half-transparent background stays steady.
    val bgModifier = Modifier
        .fillMaxWidth()
        .height(dimensionResource(R.dimen.action_button_height_primary))
        .padding(horizontal = dimensionResource(R.dimen.padding))
        .semantics { contentDescription = "status_row" }
        .clip(RoundedCornerShape(dimensionResource(R.dimen.corner_radius)))
        .background(colorResource(R.color.background_darker).copy(alpha = 0.5f))
        .alpha(alphaValue)

    // Click handling and its ripple are added only when a callback exists, so a row without one
    // has no click semantics.
    val finalModifier = if (onClick != null) {
        bgModifier.clickable(onClick = onClick)
    } else {
        bgModifier
    }

    Box(
        modifier = finalModifier,
        contentAlignment = Alignment.Center
    ) {
        // Switching `active` animates between the traffic layout and the prompt layout instead of
        // swapping them instantly.
        AnimatedContent(
            targetState = active,
            label = "StatusText"
        ) { isActive ->

            if (isActive) {

                // Each of the three labels gets equal weight, so they share the width in thirds
                // regardless of text length.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "↕ ${formatBytes(totalBytes.longValue)}",
                        color = colorResource(R.color.light_glowing),
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .weight(1f)
                            .semantics { contentDescription = "status_label" }
                    )
                    Text(
                        text = "↓ ${formatSpeed(downloadSpeed.longValue)}",
                        color = colorResource(R.color.light_glowing),
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .weight(1f)
                            .semantics { contentDescription = "traffic_label" }
                    )
                    Text(
                        text = "↑ ${formatSpeed(uploadSpeed.longValue)}",
                        color = colorResource(R.color.light_glowing),
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.weight(1f)
                    )
                }

            } else {

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.ArrowUpward,
                        contentDescription = null,
                        tint = colorResource(R.color.text_color)
                    )

                    Spacer(modifier = Modifier.width(8.dp))

                    Text(
                        text = stringResource(R.string.tap_to_connect),
                        color = colorResource(R.color.text_color),
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.semantics { contentDescription = "status_label" }
                    )

                    Spacer(modifier = Modifier.width(8.dp))

                    Icon(
                        imageVector = Icons.Default.ArrowUpward,
                        contentDescription = null,
                        tint = colorResource(R.color.text_color)
                    )
                }
            }
        }
    }
}

/**
 * Takes floor(log base 1024) of the count to pick the unit, then divides by that power. For
 * example, 1,572,864 gives a log of about 2.06, which truncates to 2; dividing by 1,048,576 gives
 * "1.50 MB". Negative input is clamped to 0 and shown as "0 B".
 */
private fun formatBytes(value: Long): String {
    val bytes = value.coerceAtLeast(0L)

    if (bytes == 0L) return "0 B"

    val units = listOf("B", "KB", "MB", "GB", "TB")
    val digitGroups = log(bytes.toDouble(), 1024.0).toInt()

    val divisor = 1024.0.pow(digitGroups)
    // `String.format` uses the default locale, so the decimal separator can be a comma.
    val formatted =
        String.format("%.2f", bytes / divisor)

    // An index past "TB" falls back to the label "PB".
    val unit =
        if (digitGroups in units.indices) units[digitGroups] else "PB"

    return "$formatted $unit"
}

/**
 * Uses the same unit selection as `formatBytes`, but rounds to whole numbers: 1536 B/s divides to
 * 1.5 and prints as "2 KB/s".
 */
private fun formatSpeed(value: Long): String {
    val bytes = value.coerceAtLeast(0L)

    if (bytes == 0L) return "0 B/s"

    val units = listOf("B/s", "KB/s", "MB/s", "GB/s", "TB/s")
    val digitGroups = log(bytes.toDouble(), 1024.0).toInt()

    val divisor = 1024.0.pow(digitGroups)
    val formatted = String.format("%.0f", bytes / divisor)

    val unit =
        if (digitGroups in units.indices) units[digitGroups] else "PB/s"

    return "$formatted $unit"
}
