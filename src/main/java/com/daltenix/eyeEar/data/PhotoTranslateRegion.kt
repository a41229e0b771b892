/*
 * One translated text area: an optional box, source and target text, and layout hints.
 */
package com.daltenix.eyeEar.data

data class PhotoTranslateRegion(
    val box: PhotoTranslateBox? = null,
    val sourceText: String? = null,
    val targetText: String? = null,
    val direction: String? = null,
    val lineCount: Int? = null,
    val lineHeight: Int? = null
)
