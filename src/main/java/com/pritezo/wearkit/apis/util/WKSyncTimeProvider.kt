package com.pritezo.wearkit.apis.util

/** Says which time range of each sync type to read from the device. */
fun interface WKSyncTimeProvider {

    fun getRange(type: Int): Range

    /** From [startTimestampSeconds] to [endTimestampSeconds]. */
    data class Range(val startTimestampSeconds: Long, val endTimestampSeconds: Long)
}
