package com.daltenix.ctc.base

/** Speech file recognition, with the audio sent base64 encoded in the JSON body. */
data class Audio2TextBody(
    val speech: String = "",
    val len: Int = 0,
    val format: String = "pcm",
    val rate: Int = 16000,
    val language: String = "",
    val tid: String = "",
)
