package com.pritezo.wearkit.apis.internal.algorithm

import com.pritezo.wearkit.apis.model.data.WKSleepDaily
import com.pritezo.wearkit.apis.model.data.WKSleepItem
import com.pritezo.wearkit.apis.model.data.WKSleepSegment

/**
 * Turns a day's sleep items, grouped into [SleepSegmentGroup]s, into the day's [WKSleepDaily].
 */
internal interface SleepDailyAlgorithm {

    /** A gap of at least this many seconds between items starts a new group. */
    val minDuration: Int

    /** The cut-off (epoch seconds) a group may not run across, or null for none. */
    val dayStart: Long?

    fun buildDaily(items: List<WKSleepItem>, segments: List<SleepSegmentGroup>): WKSleepDaily
}

/** The group as one sleep segment (a nap when [isNap]). */
internal fun SleepSegmentGroup.buildSegment(isNap: Boolean): WKSleepSegment {
    return WKSleepSegment(
        start = firstTimestamp(),
        duration = totalDuration,
        isNap = isNap,
        deep = deepDuration,
        light = lightDuration,
        awake = awakeDuration,
        rem = remDuration,
        awakeCount = awakeCount,
        remCount = remCount,
        items = ArrayList(items),
    )
}
