/*
 * Request body holding one required string under the property name data.
 */
package com.daltenix.eyeEar.data

data class ImageDeviceTokenBody(
    val `data`: String
)
