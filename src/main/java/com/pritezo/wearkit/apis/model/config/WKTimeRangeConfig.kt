package com.pritezo.wearkit.apis.model.config

/**
 * A daily period, [start] and [end] in minutes of the day ([end] before [start] crosses
 * midnight), on when [isEnabled].
 */
data class WKTimeRangeConfig(
    val isEnabled: Boolean = false,
    val start: Int = 0,
    val end: Int = 0,
)
