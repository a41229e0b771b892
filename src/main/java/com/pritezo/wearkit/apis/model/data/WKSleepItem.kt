package com.pritezo.wearkit.apis.model.data

import androidx.annotation.Keep
import com.pritezo.wearkit.base.model.data.ITimestampSeconds

/**
 * One stretch of sleep of one [type] (0 awake, 1 deep, 2 light, 3 REM), from [timestampSeconds]
 * for [duration] seconds, counted to the day that starts at [belong].
 */
@Keep
data class WKSleepItem(
    override val timestampSeconds: Long,
    val type: Int,
    val duration: Int,
    val belong: Long = 0,
) : ITimestampSeconds
