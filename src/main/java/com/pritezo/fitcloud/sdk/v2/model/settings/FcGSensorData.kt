package com.pritezo.fitcloud.sdk.v2.model.settings

/**
 * The state data of device G sensor.
 */
data class FcGSensorData(val valid: Boolean, val x: Int, val y: Int, val z: Int, val heartRate: Int)
