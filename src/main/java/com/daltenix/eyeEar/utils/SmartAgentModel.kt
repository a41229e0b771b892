/*
 * Pairs two optional codes with a display name.
 */
package com.daltenix.eyeEar.utils

data class SmartAgentModel(
    val llm_code:String?,
    val vllm_code:String?,
    val name:String
)
