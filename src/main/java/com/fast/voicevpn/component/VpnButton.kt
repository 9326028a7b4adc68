/*
 * Draws a circular VPN toggle whose size, colors, glow and icon all follow the given VpnStatus,
 * while taps go straight to onClick so the caller owns every status change. One size tween drives
 * both the outer tappable circle and the inner button. One infinite transition feeds a spin used
 * only while Connecting and a glow pulse used while Connected or Connecting. AnimatedContent swaps
 * the icon whenever the status changes.
 */
package com.fast.voicevpn.component

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.fast.voicevpn.R
import kotlin.math.min

@Composable
fun VpnButton(
    status: VpnStatus,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {

    // Connecting and Connected share 118 dp, so moving between them runs no size animation; only a
    // change to or from Disconnected (104 dp) runs the 300 ms tween.
    val baseSize = when (status) {
        VpnStatus.Connecting -> 118.dp
        VpnStatus.Connected -> 118.dp
        VpnStatus.Disconnected -> 104.dp
    }

    val animatedSize by animateDpAsState(
        targetValue = baseSize,
        animationSpec = tween(300),
        label = "vpn_button_size"
    )

    // Both the rotation and the glow pulse below are children of this single transition.
    val transition = rememberInfiniteTransition(label = "vpn_button_anim")


    // Turns once every 2000 ms at constant speed, jumping back to 0 each cycle; in other states a
    // remembered state fixed at 0f gives rotation.value the same type in both branches.
    val rotation = if (status == VpnStatus.Connecting) {
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(2000, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            ),
            label = "rotation"
        )
    } else remember { mutableStateOf(0f) }

    // Glow pulse (Connected / Connecting)
    val glowScale = if (status == VpnStatus.Connected || status == VpnStatus.Connecting) {
        // Pulses from 0.9 to 1.2 and back, 1400 ms each way; in other states the value is 0f,
        // which with the transparent color below keeps the glow box from being drawn.
        transition.animateFloat(
            initialValue = 0.9f,
            targetValue = 1.2f,
            animationSpec = infiniteRepeatable(
                animation = tween(1400, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "glow"
        )
    } else remember { mutableStateOf(0f) }

    // Glow color
    val glowColor = when (status) {
        // Disconnected falls to the else branch, so it has no glow color.
        VpnStatus.Connected -> colorResource(R.color.vpn_connected_glow)
        VpnStatus.Connecting -> colorResource(R.color.vpn_connecting_glow)
        else -> Color.Transparent
    }

    // Button color
    val buttonColor = when (status) {
        VpnStatus.Connected -> colorResource(R.color.vpn_connected)
        VpnStatus.Connecting -> colorResource(R.color.vpn_connecting)
        else -> colorResource(R.color.primary)
    }

    // The outer box is 1.8 times the animated size (118 dp gives 212.4 dp, 104 dp gives 187.2 dp),
    // and the clip and click cover this whole circle, so the tap area is larger than the visible
    // button. The semantics label reads disconnect_button while Connected or Connecting and
    // connect_button otherwise.
    Box(
        modifier = modifier
            .size(animatedSize * 1.8f)
            .semantics {
                contentDescription =
                    if (status == VpnStatus.Connected || status == VpnStatus.Connecting)
                        "disconnect_button"
                    else
                        "connect_button"
            }
            .clip(CircleShape)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {

        // Outer glow
        if (glowScale.value > 0 && glowColor != Color.Transparent) {
            // The diameter is animatedSize × glowScale × 1.4; at 118 dp it swings from about 148.7
            // dp to 198.2 dp, staying inside the 212.4 dp outer box.
            Box(
                modifier = Modifier
                    .size(animatedSize * glowScale.value * 1.4f)
                    .background(
                        brush = Brush.radialGradient(
                            listOf(
                                glowColor.copy(alpha = 0.7f),
                                Color.Transparent
                            )
                        ),
                        shape = CircleShape
                    )
            )
        }

        // Main Button Circle
        Box(
            modifier = Modifier
                .size(animatedSize)
                .background(buttonColor, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The icon is 55% of the button, capped at 64 dp: 118 dp gives 64.9, capped to 64, and
            // 104 dp gives 57.2 dp.
            val iconSize = min(animatedSize.value * 0.55f, 64f).dp

            // The new icon scales and fades in while the old one scales and fades out. Branches
            // use the lambda's state rather than status, so the outgoing icon keeps its own look
            // while it leaves.
            AnimatedContent(
                targetState = status,
                transitionSpec = {
                    (scaleIn() + fadeIn()) togetherWith
                            (scaleOut() + fadeOut())
                },
                label = "icon_transition"
            ) { state ->
                when (state) {
                    // Only this branch reads rotation, so the spin shows only while Connecting.
                    VpnStatus.Connecting -> Icon(
                        imageVector = Icons.Default.PowerSettingsNew,
                        contentDescription = null,
                        modifier = Modifier.size(iconSize).rotate(rotation.value),
                        tint = Color.White
                    )

                    VpnStatus.Connected -> Icon(
                        imageVector = Icons.Default.VpnKey,
                        contentDescription = null,
                        modifier = Modifier.size(iconSize),
                        tint = Color.White
                    )

                    // The same power icon as Connecting, but with no rotation applied.
                    VpnStatus.Disconnected -> Icon(
                        imageVector = Icons.Default.PowerSettingsNew,
                        contentDescription = null,
                        modifier = Modifier.size(iconSize),
                        tint = Color.White
                    )
                }
            }
        }
    }
}
