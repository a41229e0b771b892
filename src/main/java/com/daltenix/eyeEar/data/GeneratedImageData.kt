/*
 * Holds generated image base64 data, read from JSON key b64_json.
 */
package com.daltenix.eyeEar.data

import com.google.gson.annotations.SerializedName

data class GeneratedImageData(
    @SerializedName("b64_json") val base64: String = ""
)
