/*
 * Holds one day's activity totals and optional grouped and raw item lists, each time-stamped in
 * seconds.
 */
package com.pritezo.wearkit.apis.model.data

import androidx.annotation.Keep
import com.pritezo.wearkit.base.model.data.ITimestampSeconds

@Keep
data class WKActivityDaily(
    override val timestampSeconds: Long,
    val duration: Int,
    val distance: Double,
    val calories: Double,
    val steps: Int,
    val sportDuration: Int,
    val number: Int,
    val groupItems: List<WKActivityItem>? = null,
    val originalItems: List<WKActivityItem>? = null
) : ITimestampSeconds
