package com.pritezo.fitcloud.sdk.v2.model.data

/**
 * The latest health values the watch measured; a value it did not measure is null (temperatures
 * 0). Temperatures in degrees Celsius.
 */
data class FcHealthDataResult(
    val heartRate: Int?,
    val oxygen: Int?,
    val sbp: Int?,
    val dbp: Int?,
    val respiratoryRate: Int?,
    val pressure: Int?,
    val temperatureBody: Float,
    val temperatureWrist: Float,
)
