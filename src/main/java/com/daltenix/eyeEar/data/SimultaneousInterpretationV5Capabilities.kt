/*
 * Combines a contract version with one catalog's languages and voices; @JvmOverloads gives Java
 * callers overloads that fall back to these defaults.
 */
package com.daltenix.eyeEar.data

data class SimultaneousInterpretationV5Capabilities @JvmOverloads constructor(
  val version: String = "",
  val catalogVersion: String = "",
  val sourceLanguages: List<SimultaneousInterpretationV5SourceLanguage> = emptyList(),
  val targetLanguages: List<SimultaneousInterpretationV5TargetLanguage> = emptyList(),
  val voices: List<SimultaneousInterpretationV5Voice> = emptyList(),
)
