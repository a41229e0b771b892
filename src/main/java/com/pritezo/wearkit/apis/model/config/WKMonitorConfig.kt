package com.pritezo.wearkit.apis.model.config

/**
 * Monitor configuration.
 *
 * @property isEnabled Whether real-time HR paused monitoring is enabled.
 * @property start The start time for monitor in minutes since 00:00.
 * @property end The end time for monitor in minutes since 00:00.
 * @property interval The interval in minute for HR paused monitoring.
 */
data class WKMonitorConfig(
    val isEnabled: Boolean = false,
    val start: Int = 0,
    val end: Int = 0,
    val interval: Int = 10,
)
