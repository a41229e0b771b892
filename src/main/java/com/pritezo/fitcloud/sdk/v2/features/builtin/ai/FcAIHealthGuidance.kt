package com.pritezo.fitcloud.sdk.v2.features.builtin.ai

/**
 * Health guidance from AI.
 */
data class FcAIHealthGuidance(
    /** Date for this guidance */
    val date: Long,

    /** Main text */
    val mainText: String,

    /** List of action items */
    val actionItems: List<String>,

    /** Disclaimer text */
    val disclaimer: String,
)
