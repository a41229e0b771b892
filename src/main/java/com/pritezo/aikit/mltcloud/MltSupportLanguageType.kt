package com.pritezo.aikit.mltcloud

/**
 * The language lists the kit can query, mapped onto SupportLanguageType.
 */
enum class MltSupportLanguageType {
    RECORDING,
    TTS,
}
