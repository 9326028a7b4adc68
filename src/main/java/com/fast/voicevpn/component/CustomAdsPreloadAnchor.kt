/*
 * Places a 1 dp, nearly transparent Android FrameLayout in the composition and hands it to the
 * CustomAdsManager singleton as its preload container.
 */
package com.fast.voicevpn.component

import android.widget.FrameLayout

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.fast.voicevpn.ads.CustomAdsManager

@Composable
fun CustomAdsPreloadAnchor(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The frame is attached both in the factory and again in update, so the manager receives the
    // same frame on creation and on each update pass.
    AndroidView(
        factory = {
            FrameLayout(context).also { frame ->
                CustomAdsManager.getInstance().attachPreloadContainer(frame)
            }
        },
        modifier = modifier
            .size(1.dp)
            .alpha(0.01f),
        update = { frame ->
            CustomAdsManager.getInstance().attachPreloadContainer(frame)
        },
    )
}
