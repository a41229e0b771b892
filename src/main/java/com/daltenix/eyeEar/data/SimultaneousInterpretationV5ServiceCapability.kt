/*
 * Pairs a service name with optional Azure V5 capability details, which default to null.
 */
package com.daltenix.eyeEar.data

data class SimultaneousInterpretationV5ServiceCapability(
    val service: String = "",
    val azureV5: SimultaneousInterpretationV5AzureCapability? = null,
)
