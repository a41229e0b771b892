/*
 * Daily HRV summary: a timestamped baseline range, its center and the average value.
 */
package com.pritezo.fitcloud.sdk.v2.model.data

class FcHRVDaily(
    timestamp: Long,
    val baselineMin: Int,
    val baselineMax: Int,
    val baselineCenter: Int,
    val hrvAvg: Int,
) : FcTimestampData(timestamp) {
}
