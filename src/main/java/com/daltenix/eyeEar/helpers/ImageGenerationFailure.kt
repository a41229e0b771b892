/*
 * An exception that carries an image generation error's message, numeric code and optional request
 * id.
 */
package com.daltenix.eyeEar.helpers

data class ImageGenerationFailure(
    override val message: String,
    val code: Int,
    val requestId: String?,
) : Exception(message)
