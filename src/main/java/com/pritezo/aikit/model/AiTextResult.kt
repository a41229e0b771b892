/*
 * Pairs AI text output with a flag marking whether it is complete.
 */
package com.pritezo.aikit.model

/**
 * As a data class, results with equal text and flag compare equal.
 */
data class AiTextResult(
    val text: String,
    val isComplete: Boolean,
)
