/*
 * Timestamped sleep record of items; score and efficiency default to zero when omitted.
 */
package com.pritezo.fitcloud.sdk.v2.model.data

class FcSleepData(
    timestamp: Long,
    val items: List<FcSleepItem>,
    val isSupportSleepNap: Boolean,
    val score: Int = 0,
    val efficiency: Int = 0
) : FcTimestampData(timestamp) {
}
