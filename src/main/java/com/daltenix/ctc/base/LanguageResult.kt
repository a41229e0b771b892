/*
 * A synthesis language with an optional vcn value.
 */
package com.daltenix.ctc.base

data class LanguageResult(
    val language: String,
    val vcn: String? = null,
)
