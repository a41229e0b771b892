/*
 * A session payload: a modality plus parameters of text and typed images, each image value
 * optional.
 */
package com.daltenix.eyeEar.data

data class SessionPayload(
    val modality: String? = null,
    val parameters: SessionParameters? = null,
)

data class SessionParameters(
    val text: String? = null,
    val images: List<ImageKeyValue>? = null,
)

data class ImageKeyValue(
    val type: String,
    val value: String?,
)
