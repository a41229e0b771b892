/*
 * Holds the contract version and service line list, both defaulting empty.
 */
package com.daltenix.eyeEar.data

internal data class SimultaneousInterpretationV5CapabilitiesData(
  val version: String = "",
  val serviceLines: List<SimultaneousInterpretationV5ServiceCapability> = emptyList(),
)
