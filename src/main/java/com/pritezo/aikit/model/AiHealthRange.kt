package com.pritezo.aikit.model

/**
 * Numeric range metric.
 */
class AiHealthRange(
    val min: Double? = null,
    val max: Double? = null,
    val avg: Double? = null,
)
