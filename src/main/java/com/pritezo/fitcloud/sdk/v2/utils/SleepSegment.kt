/*
 * Builds one continuous block of sleep from time-ordered status items, merging runs of the same
 * status and keeping running totals of deep, light and REM time in milliseconds. addItem is fed
 * items in order and returns true when an item belongs in a new block. That happens when the gap
 * before the item reaches segmentInterval or when the item crosses daytimePoint. The caller then
 * starts another SleepSegment, and addSegment can later join two blocks with an awake span between
 * them.
 */
package com.pritezo.fitcloud.sdk.v2.utils

import com.pritezo.fitcloud.sdk.v2.model.data.FcSleepItem

class SleepSegment(private val segmentInterval: Int, private val daytimePoint: Long?) {

    val items: MutableList<FcSleepItem> = ArrayList()

    private var deepMillis = 0L
    private var lightMillis = 0L
    private var remMillis = 0L

    /**
     * first() and last() throw on an empty list, so these are only valid after at least one item
     * has been added.
     */
    val startTime get() = items.first().startTime
    val endTime get() = items.last().endTime

    /**
     * Integer division truncates, so 90,500 ms of deep sleep reads as 90 seconds.
     */
    val deepSeconds get() = (deepMillis / 1000).toInt()
    val lightSeconds get() = (lightMillis / 1000).toInt()
    val remSeconds get() = (remMillis / 1000).toInt()

    // Status 1 = deep, 2 = light, 4 = REM; other statuses are not accumulated
    private fun accumulateDuration(status: Int, startTime: Long, endTime: Long) {
        when (status) {
            1 -> deepMillis += (endTime - startTime)
            2 -> lightMillis += (endTime - startTime)
            4 -> remMillis += (endTime - startTime)
        }
    }

    /**
     * @return needNewSegment
     */
    internal fun addItem(status: Int, startTime: Long, endTime: Long): Boolean {
        // An item that starts before the current end is clipped to begin there, and an item left
        // empty by clipping is dropped. Example with segmentInterval 600 and last end 1000: item
        // 800..1500 becomes 1000..1500 and is appended directly. Item 1200..1500 leaves a gap of
        // 200, which is filled as awake before the item is appended. Item 1700..1900 leaves a gap
        // of 700 and returns true without adding anything.
        if (items.isEmpty()) {
            appendItem(status, startTime, endTime)
            return false
        }
        val newStartTime = if (startTime < items.last().endTime) {
            items.last().endTime
        } else {
            startTime
        }
        if (endTime <= newStartTime) {
            return false
        }
        val space = newStartTime - items.last().endTime
        if (space == 0L) {
            appendItem(status, newStartTime, endTime)
        } else if (space < segmentInterval) {
            // This check uses the item's unclipped startTime. A block that began before
            // daytimePoint is split at the first item starting at or after that point, even when
            // the gap is small.
            if (daytimePoint != null && this.startTime < daytimePoint && startTime >= daytimePoint) {
                return true
            }
            // Fill the gap with status 3 (awake)
            appendItem(3, items.last().endTime, newStartTime)
            appendItem(status, newStartTime, endTime)
        } else {
            return true
        }
        return false
    }

    internal fun addSegment(segment: SleepSegment) {
        // Both segments must be non-empty. The incoming items are appended as they are, so the
        // incoming first item is not merged with the awake filler even if it has the same status.
        appendItem(3, items.last().endTime, segment.startTime)
        items.addAll(segment.items)
        deepMillis += segment.deepMillis
        lightMillis += segment.lightMillis
        remMillis += segment.remMillis
    }

    internal fun appendItem(status: Int, startTime: Long, endTime: Long) {
        val last = items.lastOrNull()
        if (last != null && last.status == status) {
            // Merging extends the previous item instead of adding a new one. The duration is still
            // counted from the new span only, so nothing is counted twice.
            last.endTime = endTime
        } else {
            items.add(FcSleepItem(status, startTime, endTime))
        }
        accumulateDuration(status, startTime, endTime)
    }

}
