/*
 * Names one source language by locale and display name, and both default to empty strings.
 */
package com.daltenix.eyeEar.data

data class SimultaneousInterpretationV5SourceLanguage @JvmOverloads constructor(
    val locale: String = "",
    val name: String = "",
)
