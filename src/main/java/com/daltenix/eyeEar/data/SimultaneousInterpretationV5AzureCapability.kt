/*
 * Holds one Azure catalog: its version, source languages, target languages and voices, each
 * defaulting to empty.
 */
package com.daltenix.eyeEar.data

data class SimultaneousInterpretationV5AzureCapability(
  val catalogVersion: String = "",
  val sourceLanguages: List<SimultaneousInterpretationV5SourceLanguage> = emptyList(),
  val targetLanguages: List<SimultaneousInterpretationV5TargetLanguage> = emptyList(),
  val voices: List<SimultaneousInterpretationV5Voice> = emptyList(),
)
