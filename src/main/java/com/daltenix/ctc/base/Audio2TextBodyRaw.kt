package com.daltenix.ctc.base

import java.io.File

/** Speech file recognition, with the audio file sent as the raw request body. */
data class Audio2TextBodyRaw(
    val source: File? = null,
    val langCodes: String = "",
    val tid: String = "",
)
