/*
 * Describes one voice with six text fields, each defaulting to an empty string rather than null.
 */
package com.daltenix.eyeEar.data

data class SimultaneousInterpretationV5Voice @JvmOverloads constructor(
    val voiceId: String = "",
    val name: String = "",
    val localName: String = "",
    val language: String = "",
    val gender: String = "",
    val quality: String = ""
)
