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
    /** When the values arrived, in seconds. */
    val time: Long = System.currentTimeMillis() / 1000,
) {
    /** [sbp], 0 when not measured. */
    val systolicPressure: Int get() = sbp ?: 0

    /** [dbp], 0 when not measured. */
    val diastolicPressure: Int get() = dbp ?: 0
}
