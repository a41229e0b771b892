/*
 * Image-to-video request: only prompt and image lack defaults, and lastFrame and seed may stay
 * null.
 */
package com.daltenix.eyeEar.data

data class ImageToVideoBody(
    val mode: String = "i2v",
    val prompt: String,
    val image: String,
    val lastFrame: String? = null,
    val width: Int = 1344,
    val height: Int = 768,
    val duration: Double = 5.0,
    val steps: Int = 20,
    val fps: Double = 24.0,
    val seed: Long? = null,
)
