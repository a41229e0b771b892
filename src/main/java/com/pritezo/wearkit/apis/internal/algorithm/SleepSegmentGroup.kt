/*
 * Collects sleep items into one contiguous group while keeping per-stage running totals. addItem
 * trims an overlap with the previous item and decides whether the new item continues the group,
 * filling a short gap with an awake entry, or must start a new group, which it signals by
 * returning true. Every addition goes through appendItem, which merges runs of the same type, and
 * accumulate, which updates the totals. absorb joins a later group onto this one.
 */
package com.pritezo.wearkit.apis.internal.algorithm

import com.pritezo.wearkit.apis.model.data.WKSleepItem

/**
 * baseTimestamp is stamped as belong on every awake filler item; maxGapSeconds is the smallest gap
 * that ends the group; limitTimestamp, when set, is a cut-off the group may not cross.
 */
class SleepSegmentGroup(
    private val baseTimestamp: Long,
    private val maxGapSeconds: Int,
    private val limitTimestamp: Long?,
) {

    val items = arrayListOf<WKSleepItem>()

    /**
     * Running totals in seconds, changed only through accumulate and absorb; awakeCount and
     * remCount count separate awake and REM entries, not seconds.
     */
    var totalDuration = 0
        private set
    var lightDuration = 0
        private set
    var deepDuration = 0
        private set
    var awakeDuration = 0
        private set
    var remDuration = 0
        private set
    var awakeCount = 0
        private set
    var remCount = 0
        private set

    fun getItemStart(item: WKSleepItem): Long {
        return item.timestampSeconds
    }

    fun getItemEnd(item: WKSleepItem): Long {
        return item.timestampSeconds + item.duration
    }

    fun firstTimestamp() = items.first().timestampSeconds

    /**
     * Adds [item] to this group, filling a short gap before it with awake time.
     * Returns true when the item does not belong to this group and a new group must be started.
     */
    fun addItem(item: WKSleepItem): Boolean {
        // The first item is taken as it is, without any gap or overlap check.
        if (items.isEmpty()) {
            appendItem(item)
            return false
        }

        var current = item
        val lastEnd = getItemEnd(items.last())
        // Overlap trim example: the previous item ends at 1000 and the new one starts at 900 for
        // 300 s; offset is -100, so the item becomes start 1000, duration 200.
        if (current.timestampSeconds < lastEnd) {
            val offset = (current.timestampSeconds - lastEnd).toInt()
            current = current.copy(
                timestampSeconds = lastEnd,
                duration = current.duration + offset
            )
        }
        // An item fully covered by earlier ones ends with zero or negative duration and is dropped
        // without ending the group.
        if (current.duration <= 0) {
            return false
        }
        val gap = (current.timestampSeconds - lastEnd).toInt()
        when {
            gap == 0 -> appendItem(current)

            // A gap of maxGapSeconds or more ends the group; the item is not added, so the caller
            // must put it into a new group.
            gap >= maxGapSeconds -> return true

            // Splits at the cut-off only when the group began before it and this item starts at or
            // after it.
            limitTimestamp != null &&
                    getItemStart(items.first()) < limitTimestamp &&
                    current.timestampSeconds >= limitTimestamp -> return true

            else -> {
                // A shorter gap becomes an awake (type 0) item: a 300 s gap after a light item
                // adds 300 s of awake time and one awake count.
                appendItem(
                    WKSleepItem(
                        timestampSeconds = lastEnd,
                        type = 0,
                        duration = gap,
                        belong = baseTimestamp
                    )
                )
                appendItem(current)
            }
        }
        return false
    }

    fun appendItem(item: WKSleepItem) {
        // Consecutive items of the same type merge into one entry; accumulate still adds the
        // seconds but, with newSegment false, does not raise awakeCount or remCount.
        val last = items.lastOrNull()
        if (last != null && last.type == item.type) {
            items[items.size - 1] = last.copy(duration = last.duration + item.duration)
            accumulate(item.type, item.duration, false)
            return
        }
        items.add(item)
        accumulate(item.type, item.duration, true)
    }

    /**
     * Expects segment to start after this group ends. The gap becomes one awake filler item, and
     * segment's items are then copied as they are, without being merged with the filler. Its
     * totals are added directly, not through accumulate.
     */
    fun absorb(segment: SleepSegmentGroup) {
        val lastEnd = getItemEnd(items.last())
        appendItem(
            item = WKSleepItem(
                timestampSeconds = lastEnd,
                type = 0,
                duration = (getItemStart(segment.items.first()) - lastEnd).toInt(),
                belong = baseTimestamp,
            )
        )
        items.addAll(segment.items)

        totalDuration += segment.totalDuration

        awakeDuration += segment.awakeDuration
        deepDuration += segment.deepDuration
        lightDuration += segment.lightDuration
        remDuration += segment.remDuration

        awakeCount += segment.awakeCount
        remCount += segment.remCount
    }

    /**
     * Type 0 is awake, 1 deep, 2 light and 3 REM; any other type counts only toward totalDuration.
     */
    fun accumulate(type: Int, duration: Int, newSegment: Boolean) {
        totalDuration += duration
        when (type) {
            0 -> {
                awakeDuration += duration
                if (newSegment) {
                    awakeCount++
                }
            }

            1 -> {
                deepDuration += duration
            }

            2 -> {
                lightDuration += duration
            }

            3 -> {
                remDuration += duration
                if (newSegment) {
                    remCount++
                }
            }
        }
    }
}
