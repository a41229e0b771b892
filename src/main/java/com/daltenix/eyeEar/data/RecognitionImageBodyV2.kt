/*
 * Holds a base64 image together with defaulted from, to, render and translateOption settings.
 */
package com.daltenix.eyeEar.data

data class RecognitionImageBodyV2(
    val imageBase64: String,
    val from: String = "auto",
    val to: String = "zh-CHS",
    val render: Int = 1,
    val translateOption: Int = 0
)
