/*
 * Carries the speaker string nested in each AsrPiece as its additions.
 */
package com.pritezo.aibuds.model

data class AsrAdditions(
    val speaker: String
)
