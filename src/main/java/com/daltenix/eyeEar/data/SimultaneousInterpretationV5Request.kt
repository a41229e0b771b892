/*
 * Holds the settings for one interpretation request and checks them on construction. The speech
 * rate must lie in 0.5–2.0, and the voice id must map through normalizeTtsVoiceId, so every
 * instance that gets built has passed both checks. A voice id is either one of three fixed
 * profiles or a prefixed Azure short name.
 */
package com.daltenix.eyeEar.data

import java.util.Locale

data class SimultaneousInterpretationV5Request @JvmOverloads constructor(
    val sourceLanguage: String = "zh-CN",
    val targetLanguage: String = "en-US",
    val enableTts: Boolean = false,
    val ttsSpeechRate: Float = DEFAULT_TTS_SPEECH_RATE,
    val ttsVoiceId: String = TTS_VOICE_AUTO,
) {
    init {
        // NaN and infinities fail this check. For example, 0.5f and 2.0f pass, while 2.01f throws
        // IllegalArgumentException.
        require(
            !ttsSpeechRate.isNaN() && !ttsSpeechRate.isInfinite() &&
                ttsSpeechRate in MIN_TTS_SPEECH_RATE..MAX_TTS_SPEECH_RATE
        ) {
            "ttsSpeechRate must be between $MIN_TTS_SPEECH_RATE and $MAX_TTS_SPEECH_RATE"
        }
        // This only validates the id, which is stored exactly as given, so " Voice.Auto " is
        // accepted but kept with its spaces and case.
        require(isSupportedTtsVoiceId(ttsVoiceId)) {
            "ttsVoiceId must be a standard profile or an Azure voice returned by V5 capabilities"
        }
    }

    companion object {
        const val TTS_VOICE_AUTO = "voice.auto"
        const val TTS_VOICE_STANDARD_FEMALE = "voice.standard.female"
        const val TTS_VOICE_STANDARD_MALE = "voice.standard.male"
        const val AZURE_TTS_VOICE_PREFIX = "voice.azure."

        @JvmField
        val SUPPORTED_TTS_VOICE_IDS: Set<String> = setOf(
            TTS_VOICE_AUTO,
            TTS_VOICE_STANDARD_FEMALE,
            TTS_VOICE_STANDARD_MALE,
        )
        const val DEFAULT_TTS_SPEECH_RATE = 1.0f
        const val MIN_TTS_SPEECH_RATE = 0.5f
        const val MAX_TTS_SPEECH_RATE = 2.0f

        @JvmStatic
        fun isSupportedTtsVoiceId(voiceId: String): Boolean =
            normalizeTtsVoiceId(voiceId) != null

        @JvmStatic
        fun normalizeTtsVoiceId(voiceId: String): String? {
            val trimmed = voiceId.trim()
            val lowercase = trimmed.lowercase(Locale.ROOT)
            // Standard profiles match whatever their case and are returned in lowercase, so
            // "Voice.Standard.Male" gives "voice.standard.male".
            if (lowercase in SUPPORTED_TTS_VOICE_IDS) return lowercase
            if (!lowercase.startsWith(AZURE_TTS_VOICE_PREFIX)) return null
            // Azure voices are "voice.azure.<shortName>"; the short name keeps its original case.
            val azureShortName = trimmed.substring(AZURE_TTS_VOICE_PREFIX.length)
            // The short name must have 1 to 160 characters, so "voice.azure." on its own yields
            // null.
            if (azureShortName.isEmpty() || azureShortName.length > 160) return null
            val validCharacters = azureShortName.all { character ->
                ('a'..'z').contains(character) ||
                    ('A'..'Z').contains(character) ||
                    ('0'..'9').contains(character) ||
                    character == '-' || character == '_' || character == '.' || character == ':'
            }
            // Only the prefix is lowercased, so "VOICE.AZURE.ab-CD_1" becomes
            // "voice.azure.ab-CD_1", while a space or any other character outside the allowed set
            // gives null.
            return if (validCharacters) "$AZURE_TTS_VOICE_PREFIX$azureShortName" else null
        }
    }
}
