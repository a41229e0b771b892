/*
 * Wraps one optional data field, which is null when absent.
 */
package com.daltenix.eyeEar.data

internal data class SimultaneousInterpretationPayload(
  val data: SimultaneousInterpretationData? = null,
)
