/*
 * Groups one day's activity totals: step count, sport duration and calorie amount.
 */
package com.pritezo.fitcloud.sdk.v2.model.data

data class FcActivityDailyData(
    /**
     * 步数
     */
    val step: Int,
    /**
     * 运动时长
     */
    val sportDuration: Int,
    /**
     * 热量
     */
    val calorie: Double
)
