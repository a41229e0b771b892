package com.pritezo.wearkit.apis.model.config

import com.pritezo.wearkit.apis.model.data.WKActivityAttribute
import com.pritezo.wearkit.base.model.data.ITimestampSeconds

/**
 * The Goal configuration.
 *
 * @property disabledReminds Attributes that stops reminder when goal reached(set to null to keep remain the same)
 */
data class WKActivityGoalConfig(
    override val timestampSeconds: Long,
    val steps: Int = 8000,
    val distance: Double = 1000.0,
    val calories: Double = 40.0,
    val duration: Int = (12 * 60 * 60),
    val number: Int = 1,
    val sportDuration: Int = 30 * 60,
    val disabledReminds: List<WKActivityAttribute>? = null,
) : ITimestampSeconds
