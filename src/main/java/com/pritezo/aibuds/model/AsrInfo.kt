package com.pritezo.aibuds.model

/**
 * Pairs an integer defineIndex with a recognize string as immutable values.
 */
data class AsrInfo(
    val defineIndex: Int,
    val recognize: String
)
