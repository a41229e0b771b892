package com.pritezo.aikit.model

/**
 * Blood pressure metrics.
 */
class AiHealthBloodPressureData(
    val systolic: AiHealthRange? = null,
    val diastolic: AiHealthRange? = null,
)
