/*
 * Parses streaming-translation JSON payloads. parseNativeDraft turns an in-progress
 * TranslatingSpeech event into a draft of original and translated text. parseTranslationText reads
 * the text inside a payload's data object. Neither function throws: bad JSON becomes a Failure or
 * null.
 */
package com.pritezo.aikit.eyeear.internal

import org.json.JSONObject

internal object EyeEarStreamingTranslationParser {
    const val REASON_TRANSLATING = "TranslatingSpeech"
    const val REASON_TRANSLATED = "TranslatedSpeech"

    fun parseNativeDraft(
        raw: String?,
        index: Int?,
        targetLanguage: String
    ): NativeDraftParseResult {
        if (raw.isNullOrBlank()) {
            return NativeDraftParseResult.Failure(IllegalArgumentException("EyeEar onNative payload is empty"))
        }
        return try {
            val json = JSONObject(raw)
            // Any other reason, including TranslatedSpeech or a missing field, is Ignored rather
            // than reported as a failure.
            if (json.optString("reason") != REASON_TRANSLATING) {
                return NativeDraftParseResult.Ignored
            }
            val text = json.optString("text")
            if (text.isBlank()) {
                return NativeDraftParseResult.Ignored
            }
            val translations = json.optJSONObject("translations")
            val targetText = translations
                ?.optString(targetLanguage)
                .orEmpty()
            // If the target language is missing or blank, the first non-blank translation in key
            // iteration order is used. For example, target "fr" with {"en":"hi","de":""} yields
            // "hi". If there is no non-blank translation or no translations object, translatedText
            // is null.
            val fallbackText = translations
                ?.keys()
                ?.asSequence()
                ?.map { key -> translations.optString(key) }
                ?.firstOrNull { value -> value.isNotBlank() }
            NativeDraftParseResult.Draft(
                NativeTranslationDraft(
                    index = index ?: 0,
                    originalText = text,
                    translatedText = targetText.ifBlank { fallbackText }
                )
            )
        } catch (throwable: Throwable) {
            NativeDraftParseResult.Failure(throwable)
        }
    }

    fun parseTranslationText(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        // Returns null for blank input, invalid JSON, a missing data object or blank text.
        return runCatching {
            val json = JSONObject(raw)
            json.optJSONObject("data")
                ?.optString("text")
                ?.takeIf { value -> value.isNotBlank() }
        }.getOrNull()
    }
}
