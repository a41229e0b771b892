/*
 * A language paired with the voice to speak it; both are optional.
 */
package com.daltenix.eyeEar.data

data class SmartLanguageModel(
    val language: String? = null,
    val voice: String? = null,
)
