/*
 * Maps free-form language codes onto a fixed allowed set, or returns a fallback the caller picks
 * when nothing matches. normalizeLanguageOrFallback first accepts exact allowed codes as given.
 * Next it lowercases the input, turns underscores into hyphens and applies legacy aliases. Last it
 * splits on hyphens: Chinese and Serbian tags resolve to a script variant, and other tags reduce
 * to their base code.
 */
package com.daltenix.eyeEar.utils

import java.util.Locale

/**
 * Utility helpers for normalizing language codes to the supported set.
 */
object LanguageNormalizer {

    /**
     * Keys are lowercase because lookup happens after lowercasing, so "IW" becomes "iw" and then
     * "he".
     */
    @JvmField
    val LEGACY_LANGUAGE_MAP = mapOf(
        "iw" to "he",
        "in" to "id",
        "ji" to "yi",
        "jv" to "jw",
        "fil" to "tl"
    )

    @JvmField
    val SUPPORTED_LANGUAGES = setOf(
        "ar",
        "de",
        "en",
        "es",
        "fr",
        "hi",
        "id",
        "it",
        "ja",
        "ko",
        "nl",
        "pt",
        "ru",
        "th",
        "vi",
        "af",
        "az",
        "be",
        "bg",
        "bn",
        "bs",
        "ca",
        "ceb",
        "co",
        "cs",
        "cy",
        "da",
        "el",
        "eo",
        "et",
        "eu",
        "fa",
        "fi",
        "fy",
        "ga",
        "gd",
        "gl",
        "gu",
        "ha",
        "haw",
        "he",
        "hr",
        "ht",
        "hu",
        "hy",
        "ig",
        "is",
        "jw",
        "ka",
        "kk",
        "km",
        "kn",
        "ku",
        "ky",
        "la",
        "lb",
        "lo",
        "lt",
        "lv",
        "mg",
        "mi",
        "mk",
        "ml",
        "mn",
        "mr",
        "ms",
        "mt",
        "my",
        "ne",
        "no",
        "ny",
        "pa",
        "pl",
        "ps",
        "ro",
        "sd",
        "si",
        "sk",
        "sl",
        "sm",
        "sn",
        "so",
        "sq",
        "st",
        "su",
        "sv",
        "sw",
        "ta",
        "te",
        "tg",
        "tl",
        "tr",
        "uk",
        "ur",
        "uz",
        "yi",
        "yo",
        "yue",
        "zu"
    )

    /**
     * Mixed-case entries such as "zh-CHS" match only before lowercasing; "zh-chs" misses them and
     * goes through resolveChineseVariant instead, where the last segment "chs" gives zh-CHS.
     */
    @JvmField
    val ALLOWED_LANGUAGES = SUPPORTED_LANGUAGES + setOf("auto", "zh-CHS", "zh-CHT", "sr-Cyrl", "sr-Latn")

    fun normalizeLanguage(input: String?): String =
        normalizeLanguageOrFallback(input, "auto")

    fun normalizeWithChineseFallback(input: String?): String =
        normalizeLanguageOrFallback(input, "zh-CHS")

    fun normalizeLanguageOrFallback(input: String?, fallback: String): String {
        // Null and whitespace-only input both end up empty and return the fallback.
        val trimmed = input?.trim().orEmpty()
        if (trimmed.isEmpty()) {
            return fallback
        }
        if (ALLOWED_LANGUAGES.contains(trimmed)) {
            return trimmed
        }

        // For example "PT_br" becomes "pt-br", which is not allowed, so it is later cut down to
        // the base "pt".
        val lower = trimmed.lowercase(Locale.ROOT).replace('_', '-')
        val mapped = LEGACY_LANGUAGE_MAP[lower] ?: lower

        if (ALLOWED_LANGUAGES.contains(mapped)) {
            return mapped
        }

        // For "zh" and "sr" the fallback is never returned, because their resolvers always pick a
        // variant.
        val segments = mapped.split("-")
        val base = segments.first()
        return when (base) {
            "zh" -> resolveChineseVariant(segments)
            "sr" -> resolveSerbianVariant(segments)
            else -> when {
                SUPPORTED_LANGUAGES.contains(base) -> base
                else -> fallback
            }
        }
    }

    fun resolveSerbianVariant(segments: List<String>): String {
        if (segments.size == 1) return "sr-Cyrl"
        // The first "cyrl" or "latn" subtag decides, so "sr-latn-rs" gives sr-Latn; no such subtag
        // gives sr-Cyrl.
        for (segment in segments.drop(1)) {
            when (segment) {
                "cyrl" -> return "sr-Cyrl"
                "latn" -> return "sr-Latn"
            }
        }
        return "sr-Cyrl"
    }

    fun resolveChineseVariant(segments: List<String>): String {
        // No region information, pick Simplified by default.
        if (segments.size == 1) return "zh-CHS"

        // Handle explicit script metadata.
        for (segment in segments.drop(1)) {
            // Script subtags are checked before the region, so "zh-hant-cn" yields zh-CHT.
            when (segment) {
                "hans" -> return "zh-CHS"
                "hant", "cht" -> return "zh-CHT"
            }
        }

        // Fall back by region.
        val region = segments.last()
        // Only the last segment counts as the region: "zh-tw" gives zh-CHT, while "zh-cn" or any
        // unknown tail gives zh-CHS.
        return if (region == "tw" || region == "hk" || region == "mo") {
            "zh-CHT"
        } else {
            "zh-CHS"
        }
    }
}
