/*
 * Width and height pair for a translated image; both default to zero when absent.
 */
package com.daltenix.eyeEar.data

data class PhotoTranslateImageSize(
    val width: Int = 0,
    val height: Int = 0
)
