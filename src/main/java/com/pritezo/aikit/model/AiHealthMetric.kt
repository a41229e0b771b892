package com.pritezo.aikit.model

/**
 * Health metric item for analysis reports.
 *
 * @property key Metric key enum.
 * @property title Display title.
 * @property content Metric content.
 */
class AiHealthMetric(
    val key: AiHealthMetricKey,
    val title: String,
    val content: String,
)
