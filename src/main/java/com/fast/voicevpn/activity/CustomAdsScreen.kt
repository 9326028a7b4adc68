/*
 * Puts a preloaded ad WebView on screen and runs a close countdown once its page counts as loaded.
 * The countdown has two starts. The wrapping client is given the same state holders for the
 * page-finished path. The LaunchedEffect below starts it when the page was already complete on
 * arrival. pageLoaded is shared by both, so a timer is created only while it is still false. The
 * timer ends by setting canClose, and the top-right circle then switches from the seconds count to
 * the close button that calls onCompleted.
 */
package com.fast.voicevpn.activity

import android.os.CountDownTimer
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.fast.voicevpn.R

/**
 * Shows the preloaded ad WebView full screen with a countdown; the close button appears when the
 * countdown ends and calls onCompleted.
 */
@Composable
fun CustomAdsScreen(
    webView: WebView,
    timerSeconds: Int,
    onCompleted: () -> Unit
) {
    // Shared by the wrapping client and the LaunchedEffect; the LaunchedEffect starts a timer only
    // while this is false.
    val pageLoaded = remember { mutableStateOf(false) }
    val secondsLeft = remember { mutableIntStateOf(timerSeconds) }
    val canClose = remember { mutableStateOf(false) }
    // Null until a countdown starts. It is kept in state so the cleanup object handed to the
    // disposable effect can reach the running timer.
    val timer = remember { mutableStateOf<CountDownTimer?>(null) }

    DisposableEffect(webView) {
        // Captured before the client is replaced, so the previous client can be passed to the
        // cleanup object along with the timer.
        val originalClient = webView.webViewClient
        webView.webViewClient =
            CountdownWebViewClient(timerSeconds, originalClient, pageLoaded, secondsLeft, canClose, timer)
        WebViewCleanup(webView, originalClient, timer)
    }
    // Keyed on Unit, so it is set up once on entry and disposed only when the screen leaves
    // composition, not when webView changes.
    DisposableEffect(Unit) { ReturnWebViewToPreloadSlot() }

    LaunchedEffect(webView) {
        // A preloaded page has already finished loading, so no onPageFinished will start the
        // countdown; it starts here instead.
        if (!pageLoaded.value && webView.progress >= 100) {
            pageLoaded.value = true
            // Example: timerSeconds 5 gives a 5,000 ms timer that ticks once a second. The
            // multiplication by 1000L is done in Long.
            timer.value = AdCloseTimer(secondsLeft, canClose, timerSeconds * 1000L).also { it.start() }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.background))
    ) {
        // The factory returns the existing WebView instead of creating one, so the already loaded
        // page is shown without a new load.
        AndroidView(factory = { webView }, modifier = Modifier.fillMaxSize())
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .systemBarsPadding()
                .padding(12.dp)
                .size(40.dp)
                .background(Color.Black.copy(alpha = 0.6f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // Until canClose is true, the circle shows the remaining seconds instead of a button,
            // so the screen offers no close action before then.
            if (canClose.value) {
                // The test tags mark the button and countdown states for UI tests.
                IconButton(onClick = onCompleted, modifier = Modifier.testTag("custom_ad_close")) {
                    Icon(Icons.Filled.Close, contentDescription = "Close ad", tint = Color.White)
                }
            } else {
                Text(
                    text = secondsLeft.intValue.toString(),
                    color = Color.White,
                    modifier = Modifier.testTag("custom_ad_countdown")
                )
            }
        }
    }
}
