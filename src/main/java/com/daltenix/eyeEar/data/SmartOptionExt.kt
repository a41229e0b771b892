package com.daltenix.eyeEar.data

/** Where the user is, sent with a multimodal session. */
data class SmartOptionExt(
    val longitude: Double? = null,
    val latitude: Double? = null,
    val address: String = "",
)
