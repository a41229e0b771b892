package com.daltenix.eyeEar.data

/**
 * Top-level backend envelope: {"code":200,"msg":"","data":{... serviceLines ...}}.
 * `data.version` is the cross-service contract version
 * and `data.serviceLines[]` carries one entry per service. We only read the
 * `speech_translation` row to populate [SimultaneousInterpretationV5Capabilities].
 */
internal data class SimultaneousInterpretationV5CapabilitiesEnvelope(
  val code: Int = 0,
  val msg: String = "",
  val data: SimultaneousInterpretationV5CapabilitiesData? = null,
)
