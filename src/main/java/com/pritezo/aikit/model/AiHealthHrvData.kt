package com.pritezo.aikit.model

/**
 * Heart rate variability metrics.
 */
class AiHealthHrvData(
    val min: Double? = null,
    val max: Double? = null,
    val avg: Double? = null,
    val baselineMin: Double? = null,
    val baselineMax: Double? = null,
    val type: String? = null,
)
