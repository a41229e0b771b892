package com.pritezo.fitcloud.sdk.v2.utils

import com.pritezo.fitcloud.sdk.v2.model.data.FcSleepItem

/** Sums the stages of a night. */
object SleepCalculateHelper {

    /** The minutes of deep, light, awake and REM sleep, in that order. */
    fun calculateDuration(items: List<FcSleepItem>): IntArray {
        val millis = LongArray(4)
        for (item in items) {
            val index = when (item.status) {
                1 -> 0
                2 -> 1
                3 -> 2
                4 -> 3
                else -> continue
            }
            millis[index] += item.endTime - item.startTime
        }
        return IntArray(4) { (millis[it] / 60_000L).toInt() }
    }
}
