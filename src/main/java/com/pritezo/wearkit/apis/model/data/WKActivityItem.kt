/*
 * Holds one activity record whose counters all default to zero, so only the timestamp is required.
 */
package com.pritezo.wearkit.apis.model.data

import androidx.annotation.Keep
import com.pritezo.wearkit.base.model.data.ITimestampSeconds

@Keep
data class WKActivityItem(
    override val timestampSeconds: Long,
    val steps: Int = 0,
    val distance: Double = 0.0,
    val calories: Double = 0.0,
    val duration: Int = 0,
    val number: Int = 0,
    val sportDuration: Int = 0

) : ITimestampSeconds
