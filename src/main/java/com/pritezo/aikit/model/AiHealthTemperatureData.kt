package com.pritezo.aikit.model

/**
 * Temperature metrics.
 */
class AiHealthTemperatureData(
    val body: AiHealthRange? = null,
    val wrist: AiHealthRange? = null,
)
