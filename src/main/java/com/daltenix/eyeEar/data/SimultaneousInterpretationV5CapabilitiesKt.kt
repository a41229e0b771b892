/*
 * Flattens an envelope into capabilities, yielding null unless code is 200, data exists, and a
 * speech_translation row carries azureV5.
 */
@file:JvmName("SimultaneousInterpretationV5CapabilitiesKt")

package com.daltenix.eyeEar.data

internal fun SimultaneousInterpretationV5CapabilitiesEnvelope.toV5Capabilities():
  SimultaneousInterpretationV5Capabilities? {
  if (code != 200) return null
  val payload = data ?: return null
  // If several rows share this service name, only the first is read.
  val speech = payload.serviceLines.firstOrNull { it.service == "speech_translation" }
    ?: return null
  val azure = speech.azureV5 ?: return null
  return SimultaneousInterpretationV5Capabilities(
    version = payload.version,
    catalogVersion = azure.catalogVersion,
    sourceLanguages = azure.sourceLanguages,
    targetLanguages = azure.targetLanguages,
    voices = azure.voices,
  )
}
