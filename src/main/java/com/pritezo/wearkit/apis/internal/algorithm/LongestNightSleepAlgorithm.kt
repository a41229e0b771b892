/*
 * Builds a daily summary that takes the longest group starting before 8:00 on the timestamp's day
 * as the night's sleep and counts later groups of moderate length as naps. Groups are scanned in
 * list order. Groups before the cut-off only compete for the night slot. The first group at or
 * after the cut-off, or the end of the list, triggers a one-time build of the winner through the
 * local generate function. Night sleep shorter than three hours is discarded, and the result is
 * tagged FLYWEAR_ORAIMO.
 */
package com.pritezo.wearkit.apis.internal.algorithm

import com.pritezo.wearkit.apis.model.data.WKSleepAlgorithm
import com.pritezo.wearkit.apis.model.data.WKSleepDaily
import com.pritezo.wearkit.apis.model.data.WKSleepItem
import com.pritezo.wearkit.apis.model.data.WKSleepSegment
import java.util.Calendar

/**
 * Sleep algorithm with an 8:00 AM cut-off: the longest group starting before it is the night's sleep
 * if it lasts at least three hours, later groups count as naps.
 */
internal class LongestNightSleepAlgorithm(
    private val timestamp: Long,
) : SleepDailyAlgorithm {

    override val minDuration = 30 * 60
    /**
     * 08:00:00 in the default time zone on the calendar day that contains timestamp, converted
     * back to epoch seconds; a timestamp at 02:15 gives 08:00 of that same day.
     */
    override val dayStart = Calendar.getInstance().apply {
        timeInMillis = timestamp * 1000L
        set(Calendar.HOUR_OF_DAY, 8)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis / 1000L

    override fun buildDaily(
        items: List<WKSleepItem>,
        segments: List<SleepSegmentGroup>,
    ): WKSleepDaily {
        val allSegments = arrayListOf<WKSleepSegment>()
        val longSegments = arrayListOf<WKSleepSegment>()
        val napSegments = arrayListOf<WKSleepSegment>()

        var sleepDuration = 0
        var deepDuration = 0
        var lightDuration = 0
        var awakeDuration = 0
        var remDuration = 0
        var napDuration = 0

        var awakeCount = 0
        var remCount = 0

        // Candidate night group; generate clears it when it is too short, and that makes
        // longestSegment null below.
        var rangeSegment: SleepSegmentGroup? = null
        // Keeps the night segment from being built and counted more than once, although generate
        // is called both inside the loop and after it.
        var generated = false
        fun SleepSegmentGroup?.generate() {
            if (generated) return
            generated = true
            // The night segment needs at least 10800 seconds; a 2.5 h winner adds nothing at all,
            // not even as a nap.
            if (this != null && totalDuration >= 3 * 60 * 60) {
                this.buildSegment(false).also { segment ->
                    sleepDuration += segment.duration
                    deepDuration += segment.deep
                    lightDuration += segment.light
                    awakeDuration += segment.awake
                    remDuration += segment.rem

                    awakeCount += segment.awakeCount
                    remCount += segment.remCount

                    allSegments.add(segment)
                    longSegments.add(segment)
                }
                return
            }
            // Too short to count as the night's sleep
            rangeSegment = null
        }

        segments.forEach { segment ->
            if (segment.items.first().timestampSeconds < dayStart) {
                // A tie keeps the earlier group because replacement needs a strictly longer total.
                if (rangeSegment == null || rangeSegment!!.totalDuration < segment.totalDuration) {
                    rangeSegment = segment
                }
            } else {
                // Building the night before any nap is added puts the long segment first in
                // allSegments, and longestSegment relies on that order.
                rangeSegment.generate()
                // Half-open range of 1200 to 10799 seconds: a 3 h group after the cut-off is
                // neither night nor nap and is ignored, as is anything under 20 min.
                if (segment.totalDuration in 20 * 60 until 3 * 60 * 60) {
                    segment.buildSegment(true).also { segment ->
                        val duration = segment.duration
                        sleepDuration += duration
                        napDuration += duration
                        allSegments.add(segment)
                        napSegments.add(segment)
                    }
                }
            }
        }
        // Covers lists where no group starts at or after the cut-off; if generate already ran, the
        // flag turns this call into a no-op.
        rangeSegment.generate()
        return WKSleepDaily(
            timestamp = timestamp,
            algorithm = WKSleepAlgorithm.FLYWEAR_ORAIMO,
            rawItems = items,
            duration = sleepDuration,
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
            longestSegment = if (rangeSegment != null) allSegments.first() else null
        )
    }
}
