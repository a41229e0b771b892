package com.daltenix.ctc.base

/** Overseas speech recognition; expectLanguage is the newer name of language. */
data class AsrSilkyModel(
    val language: String = "",
    val expectLanguage: String = language,
)
