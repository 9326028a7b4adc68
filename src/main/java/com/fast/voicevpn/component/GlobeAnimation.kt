/*
 * Draws a spinning earth image whose size, vertical position and spin speed all follow the
 * connection flag. GlobeAnimation picks the size and animates a vertical offset, then passes the
 * same flag and size to EarthRotateAnimation. EarthRotateAnimation keeps one rotation value across
 * recompositions and restarts its endless spin each time the flag changes.
 */
package com.fast.voicevpn.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.fast.voicevpn.R

private val EarthBaseSize = 260.dp

@Composable
fun EarthRotateAnimation(
    isConnected: Boolean,
    size: Dp,
    modifier: Modifier = Modifier
) {
    // remember keeps the same rotation holder across recompositions, so only the LaunchedEffect
    // below moves it.
    val rotation = remember { Animatable(0f) }

    // 🔥 Change the speed with the connection state
    LaunchedEffect(isConnected) {

        // When the key changes, the old loop is cancelled, and this reset starts the new spin from
        // upright.
        rotation.snapTo(0f)

        // A linear 0 to 360 sweep with Restart gives a steady spin; a connected globe turns more
        // slowly, at 50 s per turn against 40 s.
        rotation.animateTo(
            360f,
            infiniteRepeatable(
                animation = tween(
                    durationMillis = if (isConnected) 50000 else 40000,
                    easing = LinearEasing
                ),
                repeatMode = RepeatMode.Restart
            )
        )
    }

    Box(
        modifier = modifier.size(size),
        contentAlignment = Alignment.Center
    ) {

        Image(
            painter = painterResource(id = R.drawable.earth),
            contentDescription = null,
            modifier = Modifier
                .size(size)
                .rotate(rotation.value)
        )
    }
}

@Composable
fun GlobeAnimation(
    isConnected: Boolean,
    modifier: Modifier = Modifier
) {
    val size = if (isConnected) {
        // Connected gives 260 × 2.4 = 624 dp, which changes at once and is not animated.
        EarthBaseSize * 2.4f
    } else {
        EarthBaseSize
    }

    // vertical offset in dp, animated as a plain float
    val offset by animateFloatAsState(
        targetValue = if (isConnected) -(0.38f * size.value) else -16f,
        animationSpec = tween(700),
        label = "globe_offset"
    )

    Box(
        modifier = modifier.fillMaxWidth().offset(y = offset.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        EarthRotateAnimation(isConnected = isConnected, size = size)
    }
}
