/*
 * Builds a daily summary from duration thresholds alone, without regard to the time of day. Each
 * group of three hours or more is built as a long segment that adds to the stage totals, the awake
 * and REM counts and the longest-segment choice. Each group of twenty minutes up to three hours
 * becomes a nap that adds only to the total and nap durations, and anything shorter is skipped.
 */
package com.pritezo.wearkit.apis.internal.algorithm

import com.pritezo.wearkit.apis.model.data.WKSleepAlgorithm
import com.pritezo.wearkit.apis.model.data.WKSleepDaily
import com.pritezo.wearkit.apis.model.data.WKSleepItem
import com.pritezo.wearkit.apis.model.data.WKSleepSegment

/**
 * Sleep algorithm that classifies each group by its duration only:
 * at least three hours is long sleep, at least twenty minutes is a nap.
 */
internal class SimpleSleepAlgorithm(
    private val timestamp: Long,
) : SleepDailyAlgorithm {

    /**
     * 1800 seconds; not read within this class.
     */
    override val minDuration: Int = 30 * 60
    /**
     * No cut-off time of day, so start times play no part in the classification.
     */
    override val dayStart: Long? = null

    /**
     * Example: groups of 3 h, 3 h 30 min and 1 h give two long segments with the 3.5 h one as
     * longest, a duration of 27000 s and a napDuration of 3600 s.
     */
    override fun buildDaily(
        items: List<WKSleepItem>,
        segments: List<SleepSegmentGroup>,
    ): WKSleepDaily {
        val allSegments = arrayListOf<WKSleepSegment>()
        val longSegments = arrayListOf<WKSleepSegment>()
        val napSegments = arrayListOf<WKSleepSegment>()

        var duration = 0
        var deepDuration = 0
        var lightDuration = 0
        var awakeDuration = 0
        var remDuration = 0
        var napDuration = 0

        var awakeCount = 0
        var remCount = 0

        var longestSegment: WKSleepSegment? = null

        // Both limits are inclusive: exactly 10800 s counts as long sleep and exactly 1200 s
        // counts as a nap.
        segments.forEach { segment ->
            if (segment.totalDuration >= 3 * 60 * 60) {
                segment.buildSegment(false).also { it ->
                    duration += it.duration
                    deepDuration += it.deep
                    lightDuration += it.light
                    awakeDuration += it.awake
                    remDuration += it.rem

                    awakeCount += it.awakeCount
                    remCount += it.remCount

                    longSegments.add(it)
                    allSegments.add(it)

                    // Only a strictly longer segment replaces the current one, so the first of
                    // equal-length segments is kept.
                    if (longestSegment == null) {
                        longestSegment = it
                    } else if (it.duration > longestSegment!!.duration) {
                        longestSegment = it
                    }
                }
            } else if (segment.totalDuration >= 20 * 60) {
                // Naps change only the two durations; they add nothing to the stage totals or
                // counts.
                segment.buildSegment(true).also {
                    duration += it.duration
                    napDuration += it.duration
                    napSegments.add(it)
                    allSegments.add(it)
                }
            }
        }

        // Reports the same FLYWEAR_DEFAULT tag as DefaultSleepAlgorithm, so the tag alone does not
        // tell the two apart.
        return WKSleepDaily(
            timestamp = timestamp,
            algorithm = WKSleepAlgorithm.FLYWEAR_DEFAULT,
            rawItems = items,
            duration = duration,
            deepDuration = deepDuration,
            lightDuration = lightDuration,
            awakeDuration = awakeDuration,
            remDuration = remDuration,
            napDuration = napDuration,
            awakeCount = awakeCount,
            remCount = remCount,
            allSegments = allSegments.takeIf { it.isNotEmpty() },
            longSegments = longSegments.takeIf { it.isNotEmpty() },
            napSegments = napSegments.takeIf { it.isNotEmpty() },
            longestSegment = longestSegment,
        )
    }
}
