package com.pritezo.aikit.model

/**
 * Sleep metrics.
 */
class AiHealthSleepData(
    val durationMinutes: Double? = null,
    val deepMinutes: Double? = null,
    val deepPercent: Double? = null,
    val lightMinutes: Double? = null,
    val lightPercent: Double? = null,
    val remMinutes: Double? = null,
    val remPercent: Double? = null,
    val awakeCount: Int? = null,
)
