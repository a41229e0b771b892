package com.pritezo.aikit.model

/**
 * Only originalLocale is required; other fields use the defaults shown.
 */
data class AiAsrParams(
    val originalLocale: String,
    val translateLocale: String?=null,
    val originalFileRequired: Boolean = true,
    val translateTtsRequired: Boolean = true,
    val originalFilePath: String? = null,
    val autoStop: Boolean = true,
) {
    /**
     * The four-flag form the app's flows name: voiceDetection stands where originalFileRequired
     * stands, translateVoiceEnabled where translateTtsRequired does.
     */
    constructor(
        originalLocale: String,
        translateLocale: String?,
        voiceDetection: Boolean,
        translateVoiceEnabled: Boolean,
    ) : this(originalLocale, translateLocale, originalFileRequired = voiceDetection, translateTtsRequired = translateVoiceEnabled)
}
