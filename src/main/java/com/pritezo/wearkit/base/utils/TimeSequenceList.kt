package com.pritezo.wearkit.base.utils

import com.pritezo.wearkit.base.model.data.ITimestampSeconds

/**
 * Collects items that may arrive out of order or repeated, and gives them sorted by time, one item
 * per timestamp (the last one added wins).
 */
class TimeSequenceList<T : ITimestampSeconds>(expectSize: Int) {

    private val items = LinkedHashMap<Long, T>(expectSize.coerceAtLeast(0))

    fun add(item: T) {
        items.remove(item.timestampSeconds)
        items[item.timestampSeconds] = item
    }

    fun result(): List<T> = items.values.sortedBy { it.timestampSeconds }
}
