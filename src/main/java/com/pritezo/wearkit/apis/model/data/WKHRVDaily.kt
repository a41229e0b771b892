/*
 * Holds one day's HRV readings with a baseline range, its center and an average, time-stamped in
 * seconds.
 */
package com.pritezo.wearkit.apis.model.data

import androidx.annotation.Keep
import com.pritezo.wearkit.base.model.data.HRVItem
import com.pritezo.wearkit.base.model.data.ITimestampSeconds

@Keep
data class WKHRVDaily(
    override val timestampSeconds: Long,
    val items: List<HRVItem>,
    val baselineMin: Int,
    val baselineMax: Int,
    val baselineCenter: Int,
    val hrvAvg: Int,
) : ITimestampSeconds
