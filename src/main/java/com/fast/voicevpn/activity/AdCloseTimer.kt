/*
 * Drives the ad's close countdown. onTick writes the remaining whole seconds into Compose state,
 * and onFinish zeroes it and sets canClose, which the ad screen reads to swap the number for the
 * close button.
 */
package com.fast.voicevpn.activity

import android.os.CountDownTimer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Counts the custom ad's close delay down in whole seconds and allows closing once it ends.
 */
internal class AdCloseTimer(
    private val secondsLeft: MutableIntState,
    private val canClose: MutableState<Boolean>,
    millis: Long
) : CountDownTimer(millis, 1000L) {

    override fun onTick(millisUntilFinished: Long) {
        // Rounded up, so 4,200 ms left shows 5 and the count never shows 0 before onFinish.
        secondsLeft.intValue = ((millisUntilFinished + 999L) / 1000L).toInt()
    }

    /**
     * Sets 0 explicitly because the last tick does not have to land on exactly zero.
     */
    override fun onFinish() {
        secondsLeft.intValue = 0
        canClose.value = true
    }
}
