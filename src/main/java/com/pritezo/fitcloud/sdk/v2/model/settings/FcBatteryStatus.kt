package com.pritezo.fitcloud.sdk.v2.model.settings

/**
 * Represents current battery status of device.
 */
data class FcBatteryStatus(
    /**
     * Whether device is charging.
     */
    val isCharging: Boolean,
    /**
     * Number of batteries in device.
     */
    val batteryCount: Int,
    /**
     * The battery percentage of device.
     */
    val percentage: Int
)
