/*
 * A vitality sample: one float value plus the timestamp kept by FcTimestampData.
 */
package com.pritezo.fitcloud.sdk.v2.model.data

class FcVitalityData(
    timestamp: Long,
    val vitality: Float,
) : FcTimestampData(timestamp)
