package com.pritezo.aikit.model

/**
 * Diet plan result payload (advice + JSON plan).
 *
 * @property advice Advice part.
 * @property planJson JSON plan part serialized as string.
 * @property remaining Remaining quota value.
 */
class AiDietPlanReport(
    val advice: String,
    val planJson: String,
    val remaining: Int,
)
