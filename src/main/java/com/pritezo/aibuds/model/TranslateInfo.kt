/*
 * Immutable pairing of an Int index with a translated result string, compared by value.
 */
package com.pritezo.aibuds.model

data class TranslateInfo(
    val defineIndex: Int,
    val translateResult: String
)
