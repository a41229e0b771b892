/*
 * A health upload: a type number, the device id, a scene and the readings.
 */
package com.daltenix.ctc.base

data class HealthDataBody(
    val type: Int,
    val deviceId: String,
    val scene: String,
    val data: HealthData,
)
