/*
 * Shows an ads-unavailable notice as one snackbar, title and body joined by a colon.
 */
package com.fast.voicevpn.component

import androidx.compose.material3.SnackbarHostState

internal suspend fun showAdsUnavailableSnackbar(
    snackbarHostState: SnackbarHostState,
    adsUnavailableTitle: String,
    adsUnavailableBody: String,
) {
    snackbarHostState.showSnackbar("$adsUnavailableTitle: $adsUnavailableBody")
}
