/*
 * An on/off switch with min and max bounds, disabled and zeroed by default.
 */
package com.pritezo.wearkit.apis.model.config

data class WKBaseAlarmConfig(
    val isEnabled: Boolean = false,
    val min: Int = 0,
    val max: Int = 0,
)
