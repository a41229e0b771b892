package com.daltenix.ctc.base

/** language is a language code or an Azure voice name; ttsCodeName is its older name. */
data class Text2AudioSilkyConfig(
    val language: String = "",
    val audioFormat: String? = null,
    val ttsCodeName: String? = null,
)
