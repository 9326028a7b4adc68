/*
 * Creates and starts the credit timer and stores it in countDownTimer.
 */
package com.fast.voicevpn.service

internal suspend fun TProxyService.runDurationTimer(vpnName: String) {
    // Start the timer
    countDownTimer = CreditCountDownTimer(this, vpnName).start()
}
