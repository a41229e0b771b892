package com.pritezo.aikit.model

/**
 * Health analysis request params.
 *
 * @property type Task type (analysis vs advice).
 * @property data Health metrics payload.
 * @property language Optional language tag.
 * @property gatewayBaseUrl Optional override of the gateway base URL.
 */
class AiHealthAnalyzeParams(
    val type: AiHealthAnalysisType,
    val data: AiHealthData,
    val language: String? = null,
    val gatewayBaseUrl: String? = null,
)
