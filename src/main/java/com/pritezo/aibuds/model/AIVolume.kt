/*
 * Immutable pair of control and volume values, both held as strings.
 */
package com.pritezo.aibuds.model

data class AIVolume(
    val control: String,
    val volume: String
)
