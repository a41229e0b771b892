package com.pritezo.wearkit.base.model.config

/**
 * A daily time range, [start] and [end] in minutes of the day; [end] before [start] crosses
 * midnight.
 */
data class TimeRangeConfig(
    val isEnabled: Boolean,
    val start: Int,
    val end: Int,
)
