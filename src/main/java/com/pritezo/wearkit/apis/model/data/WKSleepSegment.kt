package com.pritezo.wearkit.apis.model.data

import androidx.annotation.Keep

/**
 * One sleep (a night's or a nap) from [start], lasting [duration] seconds, with the seconds of
 * each stage, the number of awake and REM runs and the [items] it is made of.
 */
@Keep
data class WKSleepSegment(
    val start: Long,
    val duration: Int,
    val isNap: Boolean,
    val deep: Int = 0,
    val light: Int = 0,
    val awake: Int = 0,
    val rem: Int = 0,
    val awakeCount: Int = 0,
    val remCount: Int = 0,
    val items: List<WKSleepItem>? = null,
)
