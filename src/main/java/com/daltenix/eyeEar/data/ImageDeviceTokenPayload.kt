/*
 * Holds three required, non-null values: device ID, channel and a Long timestamp.
 */
package com.daltenix.eyeEar.data

data class ImageDeviceTokenPayload(
    val deviceId: String,
    val channel: String,
    val timestamp: Long
)
