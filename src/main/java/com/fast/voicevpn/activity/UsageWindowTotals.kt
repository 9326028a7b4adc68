package com.fast.voicevpn.activity

/**
 * Usage totals for one time window.
 */
internal data class UsageWindowTotals(
    val bytesDown: Long,
    val bytesUp: Long,
    val durationMs: Long,
) {
    /**
     * Derived on each read, e.g. 300 down plus 200 up gives 500.
     */
    val totalBytes: Long get() = bytesDown + bytesUp
}
