package com.pritezo.aikit.model

/**
 * Health analysis task type.
 *
 * @property code Task code.
 */
enum class AiHealthAnalysisType(val code: Int) {
    /**
     * Task codes should stay distinct so each one identifies a single task type.
     */
    ANALYSIS(34),
    ADVICE(35),
}
