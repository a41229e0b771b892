package com.pritezo.wearkit.apis.model.data

import androidx.annotation.Keep
import com.pritezo.wearkit.base.model.data.ITimestampSeconds

/**
 * The sleep of the day that starts at [timestamp] (seconds), made by [algorithm] from the
 * [rawItems]: durations in seconds, nap time apart, and the segments it found.
 */
@Keep
data class WKSleepDaily(
    val timestamp: Long,
    val algorithm: WKSleepAlgorithm,
    val rawItems: List<WKSleepItem>?,
    val duration: Int,
    val deepDuration: Int,
    val lightDuration: Int,
    val awakeDuration: Int,
    val remDuration: Int,
    val napDuration: Int,
    val awakeCount: Int,
    val remCount: Int,
    val allSegments: List<WKSleepSegment>?,
    val longSegments: List<WKSleepSegment>?,
    val napSegments: List<WKSleepSegment>?,
    val longestSegment: WKSleepSegment?,
) : ITimestampSeconds {
    override val timestampSeconds: Long get() = timestamp
    val items: List<WKSleepItem>? get() = rawItems
}
