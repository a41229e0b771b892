/*
 * Holds an on/off switch plus systolic and diastolic min/max bounds, disabled by default.
 */
package com.pritezo.wearkit.apis.model.config

data class WKBloodPressureAlarmConfig(
    val isEnabled: Boolean = false,
    val sbpMin: Int = 50,
    val sbpMax: Int = 70,
    val dbpMin: Int = 50,
    val dbpMax: Int = 70,
)
