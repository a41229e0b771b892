package com.pritezo.wearkit.core.data.entity

/**
 * Daily HRV summary: baseline min, max and center plus average.
 */
internal class HRVDailyEntity(
    val dtype: Int,
    val addr: String,
    val token: String,
    val rtype: Int,
    val ts: Long,
    val baselineMin: Int,
    val baselineMax: Int,
    val baselineCenter: Int,
    val hrvAvg: Int
)
