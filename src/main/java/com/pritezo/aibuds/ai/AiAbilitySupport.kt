/*
 * Holds one on/off flag per AI feature, each defaulting to off.
 */
package com.pritezo.aibuds.ai

data class AiAbilitySupport(
    val chat: Boolean = false,
    val record: Boolean = false,
    val callRecord: Boolean = false,
    val translate: Boolean = false,
    val recordHistory: Boolean = false
)
