/*
 * Carries the usage figures StatsViewModel publishes, built by buildUsageSummary from session
 * slices.
 */
package com.fast.voicevpn.activity

data class UsageSummary(
    val todayDownload: Long,
    val todayUpload: Long,
    val todayDurationMs: Long,
    val last7DaysBytes: Long,
    val avgPerDayBytes: Long,
    val avgSessionDurationMs: Long,
    val thisMonthBytes: Long,
)
