package com.pritezo.wearkit.apis.model.config

/**
 * HRV configuration.
 *
 * @property isEnabled Whether real-time HRV paused monitoring is enabled.
 * @property isRemindEnabled Whether abnormal HRV reminder is enabled.
 * @property start The start time for remind in minutes since 00:00.
 * @property end The end time for remind in minutes since 00:00.
 * @property interval The interval in minute for HRV abnormal reminder.
 */
data class WKHRVConfig(
    val isEnabled: Boolean,
    val isRemindEnabled: Boolean,
    val start: Int = 0,
    val end: Int = 0,
    val interval: Int = 30,
)
