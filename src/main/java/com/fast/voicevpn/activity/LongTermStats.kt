/*
 * Data holder for long-term usage totals; most-used network and server may be null.
 */
package com.fast.voicevpn.activity

data class LongTermStats(
    val totalTimeMs: Long,
    val totalBytes: Long,
    val mostUsedNetwork: String?,
    val mostUsedServer: String?,
    val avg30DayBytesPerDay: Long
)
