package com.pritezo.fitcloud.sdk.v2.model.settings

/**
 * start and end are kept as given; no range or order is checked.
 */
data class FcPowerSaveMode(
    val isEnabled: Boolean,
    /**
     * Start time of power save mode
     */
    val start: Int,
    /**
     * End time of power save mode
     */
    val end: Int
)
