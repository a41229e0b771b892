/*
 * Describes one target language by its code, name, speech-output flag and speech locales,
 * defaulting to empty or false.
 */
package com.daltenix.eyeEar.data

data class SimultaneousInterpretationV5TargetLanguage @JvmOverloads constructor(
    val code: String = "",
    val name: String = "",
    val ttsSupported: Boolean = false,
    val ttsLocales: List<String> = emptyList(),
)
