/*
 * Builds a daily summary that merges every group starting before 9:00 on the timestamp's day into
 * one long-sleep segment and counts later groups of moderate length as naps. The first group is
 * the anchor. Other groups before the cut-off are absorbed into it, joined by awake filler. The
 * first group at or after the cut-off, or the end of the list, then builds the merged segment once
 * through generate. The long segment has no minimum length here, and the result is tagged
 * FITCLOUD_NAP.
 */
package com.pritezo.wearkit.apis.internal.algorithm

import com.pritezo.wearkit.apis.model.data.WKSleepAlgorithm
import com.pritezo.wearkit.apis.model.data.WKSleepDaily
import com.pritezo.wearkit.apis.model.data.WKSleepItem
import com.pritezo.wearkit.apis.model.data.WKSleepSegment
import java.util.Calendar

/**
 * Nap algorithm with a 9:00 AM cut-off.
 *
 * - Groups starting before 9:00 AM are merged into one long sleep segment, later groups count as naps.
 */
internal class NapSleepAlgorithm(
    private val timestamp: Long,
) : SleepDailyAlgorithm {

    override val minDuration = 30 * 60
    /**
     * 09:00:00 in the default time zone on the calendar day of timestamp, in epoch seconds.
     */
    override val dayStart = Calendar.getInstance().apply {
        timeInMillis = timestamp * 1000L
        set(Calendar.HOUR_OF_DAY, 9)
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

        var duration = 0
        var deepDuration = 0
        var lightDuration = 0
        var awakeDuration = 0
        var remDuration = 0
        var napDuration = 0

        var awakeCount = 0
        var remCount = 0

        // The first group, if it starts before the cut-off, collects all groups that start before it
        val rangeSegment: SleepSegmentGroup? = segments.first()
            .takeIf { it.items.first().timestampSeconds < dayStart }

        // Ensures the merged segment is built once; the call after the loop does nothing if a
        // group after the cut-off already triggered it.
        var generated = false
        fun SleepSegmentGroup?.generate() {
            if (generated) return
            generated = true
            // With no anchor before the cut-off there is no long segment, and longestSegment stays
            // null.
            if (this == null) return
            this.buildSegment(false).also { segment ->
                duration += segment.duration
                deepDuration += segment.deep
                lightDuration += segment.light
                awakeDuration += segment.awake
                remDuration += segment.rem

                awakeCount += segment.awakeCount
                remCount += segment.remCount

                allSegments.add(segment)
                longSegments.add(segment)
            }
        }

        segments.forEach { segment ->
            if (segment.items.first().timestampSeconds < dayStart) {
                // Absorbing changes the anchor, which is itself an element of segments; the
                // identity check stops it from absorbing itself. Groups before the cut-off are
                // ignored when the first group did not start before it.
                if (rangeSegment != null && rangeSegment != segment) {
                    rangeSegment.absorb(segment)
                }
            } else {
                // All groups before the cut-off have been merged, so the long sleep segment can be built
                rangeSegment.generate()
                // Closed range of 1201 to 10800 seconds: exactly 20 min is dropped while exactly 3
                // h still counts as a nap; longer groups after the cut-off are ignored.
                if (segment.totalDuration in 20 * 60 + 1..60 * 60 * 3) {
                    segment.buildSegment(true).also { segment ->
                        duration += segment.duration
                        napDuration += segment.duration
                        allSegments.add(segment)
                        napSegments.add(segment)
                    }
                }
            }
        }
        // Builds the anchor when every group starts before the cut-off.
        rangeSegment.generate()
        // longestSegment is the first entry of allSegments, which is the merged segment because
        // generate runs before any nap is added.
        return WKSleepDaily(
            timestamp = timestamp,
            algorithm = WKSleepAlgorithm.FITCLOUD_NAP,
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
            longestSegment = if (rangeSegment != null) allSegments.first() else null
        )
    }
}
