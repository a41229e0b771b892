/*
 * Builds a day's sleep summary: it picks the implementation for the chosen algorithm, splits the
 * time-sorted items into groups using that implementation's minDuration and dayStart, and lets it
 * build the WKSleepDaily from those groups.
 */
package com.pritezo.wearkit.apis.util

import com.pritezo.wearkit.apis.internal.algorithm.DefaultSleepAlgorithm
import com.pritezo.wearkit.apis.internal.algorithm.LongestNightSleepAlgorithm
import com.pritezo.wearkit.apis.internal.algorithm.NapSleepAlgorithm
import com.pritezo.wearkit.apis.internal.algorithm.SimpleSleepAlgorithm
import com.pritezo.wearkit.apis.internal.algorithm.SleepDailyAlgorithm
import com.pritezo.wearkit.apis.internal.algorithm.SleepSegmentGroup
import com.pritezo.wearkit.apis.model.data.WKSleepAlgorithm
import com.pritezo.wearkit.apis.model.data.WKSleepDaily
import com.pritezo.wearkit.apis.model.data.WKSleepItem

object WKSleepHelper {

    /**
     * The sleep of the day starting at [timestamp] (seconds) from its [items], by [algorithm]: the
     * items, in time order, are grouped where no gap reaches the algorithm's minimum, and the
     * groups are classed as the night's sleep or naps.
     */
    @JvmStatic
    fun calculate(timestamp: Long, items: List<WKSleepItem>, algorithm: WKSleepAlgorithm): WKSleepDaily {
        // The when covers every enum value, so a new algorithm value must be mapped here.
        val impl: SleepDailyAlgorithm = when (algorithm) {
            WKSleepAlgorithm.FITCLOUD_NAP -> NapSleepAlgorithm(timestamp)
            WKSleepAlgorithm.FLYWEAR_ORAIMO -> LongestNightSleepAlgorithm(timestamp)
            WKSleepAlgorithm.FLYWEAR_DEFAULT -> DefaultSleepAlgorithm(timestamp)
            WKSleepAlgorithm.FITCLOUD_DEFAULT, WKSleepAlgorithm.SHENJU_DEFAULT -> SimpleSleepAlgorithm(timestamp)
        }
        val sorted = items.sortedBy { it.timestampSeconds }
        val groups = ArrayList<SleepSegmentGroup>()
        var group = SleepSegmentGroup(timestamp, impl.minDuration, impl.dayStart)
        for (item in sorted) {
            // A true result closes the current group; it is kept, and the item starts a fresh
            // group with the same settings.
            if (group.addItem(item)) {
                groups += group
                group = SleepSegmentGroup(timestamp, impl.minDuration, impl.dayStart)
                group.addItem(item)
            }
        }
        // The last group is kept only if it holds items, so empty input leaves no groups.
        if (group.items.isNotEmpty()) groups += group
        if (groups.isEmpty()) {
            // Empty day: all durations and counts are zero, the segments are null, and the items
            // are returned as given.
            return WKSleepDaily(timestamp, algorithm, items, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null, null)
        }
        return impl.buildDaily(items, groups)
    }
}
