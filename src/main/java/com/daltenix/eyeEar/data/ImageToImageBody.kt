/*
 * Image-to-image request: forwardPrompt, height and pic must be given, while negativePrompt and
 * width may be null.
 */
package com.daltenix.eyeEar.data

data class ImageToImageBody(
    val forwardPrompt: String,
    val negativePrompt: String? = null,
    val width: Int? = null,
    val height: Int,
    val pic: String
)
