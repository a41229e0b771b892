/*
 * Generic response envelope: code defaults to 0, while msg and the typed data default to null.
 */
package com.daltenix.eyeEar.data

data class ImageGenerationResponse<T>(
    val code: Int = 0,
    val msg: String? = null,
    val data: T? = null
)
