package com.pritezo.aibuds

import java.util.Locale

/**
 * Picks the language code used for the AI chat.
 *
 * The legacy key is only a fallback and never takes priority over the current one.
 */
object AiChatLanguageSelector {
    const val CURRENT_FLUTTER_KEY = "flutter.nowLanCode"
    const val LEGACY_FLUTTER_KEY = "flutter.flutter.aiAgentCode"

    /**
     * A blank current code counts as unset. "system" in the current code means the device locale,
     * but in the legacy code it is skipped.
     */
    fun selectChatLanguage(currentCode: String?, legacyCode: String?, systemLocale: Locale): String {
        val primary = currentCode?.normalizedCacheValue()
        if (primary != null) {
            return if (primary.equals("system", ignoreCase = true)) normalizeSystemLocale(systemLocale) else primary
        }

        val legacy = legacyCode?.normalizedCacheValue()
        if (
            legacy != null &&
            !legacy.equals("system", ignoreCase = true)
        ) return legacy

        return normalizeSystemLocale(systemLocale)
    }

    /**
     * Uses the eye/ear language (falling back to en-US) when [isEyeEar] is set,
     * otherwise the language from [fireLanguageProvider].
     */
    fun selectStartLanguage(
        isEyeEar: Boolean,
        eyeEarLanguage: String?,
        fireLanguageProvider: () -> String,
    ): String = if (isEyeEar) eyeEarLanguage?.normalizedCacheValue() ?: "en-US" else fireLanguageProvider()

    fun normalizeSystemLocale(locale: Locale): String {
        // Non-Chinese locales return their full tag unchanged, e.g. en-US.
        if (locale.language.lowercase(Locale.ROOT) != "zh") return locale.toLanguageTag()

        val script = locale.script.lowercase(Locale.ROOT)
        val country = locale.country.uppercase(Locale.ROOT)
        // Script wins over country. For example, zh with no script and country SG gives zh-CN.
        return when {
            script == "hans" -> "zh-CN"
            // Traditional script maps to zh-HK for HK and MO, and to zh-TW otherwise.
            script == "hant" -> if (country == "HK" || country == "MO") "zh-HK" else "zh-TW"
            country == "HK" || country == "MO" -> "zh-HK"
            country == "TW" -> "zh-TW"
            else -> "zh-CN"
        }
    }

    /**
     * Trims whitespace, and a blank result becomes null so it counts as unset.
     */
    private fun String.normalizedCacheValue(): String? = trim().ifEmpty { null }
}
