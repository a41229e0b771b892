package com.pritezo.aikit.model

/**
 * Health analysis report output, either [Analysis] or [Advice].
 */
sealed class AiHealthReport(open val remaining: Int) {
    /**
     * Analysis report fields.
     *
     * @property riskLevel Risk level value.
     * @property metrics Metric entries.
     * @property summary Summary content.
     * @property disclaimer Disclaimer content.
     * @property remaining Remaining quota value.
     */
    class Analysis(
        val riskLevel: AiHealthRiskLevel,
        val metrics: List<AiHealthMetric>,
        val summary: String,
        val disclaimer: String,
        override val remaining: Int,
    ) : AiHealthReport(remaining)

    /**
     * Advice report fields.
     *
     * @property steps Step advice.
     * @property sleep Sleep advice.
     * @property heartRate Heart rate advice.
     * @property bloodOxygen Blood oxygen advice.
     * @property conclusion Conclusion text.
     * @property remaining Remaining quota value.
     */
    class Advice(
        val steps: String,
        val sleep: String,
        val heartRate: String,
        val bloodOxygen: String,
        val conclusion: String,
        override val remaining: Int,
    ) : AiHealthReport(remaining)
}
