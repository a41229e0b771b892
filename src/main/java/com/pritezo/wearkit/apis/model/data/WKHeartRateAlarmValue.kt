package com.pritezo.wearkit.apis.model.data

import androidx.annotation.Keep

/**
 * Pairs the reading with the limit it crossed. type names which limit applied.
 */
@Keep
data class WKHeartRateAlarmValue(
    val type: WKHeartRateAlarmType,
    /**
     * Current heart rate value
     */
    val current: Int,
    /**
     * The threshold that triggered the alarm
     */
    val threshold: Int
)
