/*
 * A single timestamped HRV reading; the timestamp is passed to FcTimestampData.
 */
package com.pritezo.fitcloud.sdk.v2.model.data

class FcHRVData(
    timestamp: Long,
    val hrv: Int,
) : FcTimestampData(timestamp)
