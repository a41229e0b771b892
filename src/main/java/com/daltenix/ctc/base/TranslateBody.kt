/*
 * A translation of text from one language to another; type defaults to 2.
 */
package com.daltenix.ctc.base

data class TranslateBody(
    val text: String,
    val from: String,
    val to: String,
    val type: Int = 2,
)
