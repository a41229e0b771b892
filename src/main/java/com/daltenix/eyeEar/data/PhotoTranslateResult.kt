/*
 * Envelope around PhotoTranslateData whose code defaults to -1 and success to false.
 */
package com.daltenix.eyeEar.data

data class PhotoTranslateResult(
    val code: Int = -1,
    val success: Boolean = false,
    val message: String? = null,
    val data: PhotoTranslateData? = null
)
