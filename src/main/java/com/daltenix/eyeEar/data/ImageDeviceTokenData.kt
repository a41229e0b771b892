/*
 * Device token result; omitted fields default to an empty token, Bearer type, zero times and a
 * null multimodal map.
 */
package com.daltenix.eyeEar.data

data class ImageDeviceTokenData(
    val deviceToken: String = "",
    val tokenType: String = "Bearer",
    val expiresIn: Long = 0,
    val expiresAt: Long = 0,
    val multimodal: Map<String, Any>? = null
)
