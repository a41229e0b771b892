/*
 * Carries one optional prompt string, which is null when none is given.
 */
package com.daltenix.eyeEar.data

data class SmartIntentParams(
    val prompt: String? = null,
)
