/*
 * Maps free-form locale tags to canonical language-region strings. normalizeLocaleTag and its
 * alias normalizeLocale use a full alias table. normalizeBasicTag maps only Chinese variants and
 * the jp/kr aliases. Both return zh-CN for null or blank input, and unmatched tags keep their
 * original case with underscores turned into hyphens.
 */
package com.daltenix.eyeEar.helpers.mluo

import java.util.Locale

/**
 * Pure-Kotlin locale tag normalization. Known language codes and aliases are
 * mapped to a canonical language-region tag; blank input falls back to zh-CN,
 * anything else has its underscores replaced by hyphens.
 */
object LocaleNormalizer {

    /**
     * Matching ignores case on the trimmed input, so " EN_us " becomes "en-US", while an unlisted
     * "pt_BR" becomes "pt-BR".
     */
    fun normalizeLocaleTag(tag: String?): String {
        val trimmed = tag?.trim() ?: ""
        if (trimmed.isEmpty()) return "zh-CN"

        return when (trimmed.lowercase(Locale.ROOT)) {
            "zh", "zh-cn", "zh_cn", "cn", "zh-hans", "zh_hans" -> "zh-CN"
            "zh-tw", "zh_tw", "zh-hant", "zh_hant" -> "zh-TW"
            "en", "en-us", "en_us" -> "en-US"
            "ja", "ja-jp", "ja_jp", "jp" -> "ja-JP"
            "ko", "ko-kr", "ko_kr", "kr" -> "ko-KR"
            "fr", "fr-fr", "fr_fr" -> "fr-FR"
            "de", "de-de", "de_de" -> "de-DE"
            "es", "es-es", "es_es" -> "es-ES"
            "pt", "pt-pt", "pt_pt" -> "pt-PT"
            "ru", "ru-ru", "ru_ru" -> "ru-RU"
            "ar", "ar-sa", "ar_sa" -> "ar-SA"
            "hi", "hi-in", "hi_in" -> "hi-IN"
            "th", "th-th", "th_th" -> "th-TH"
            "vi", "vi-vn", "vi_vn" -> "vi-VN"
            "id", "id-id", "id_id" -> "id-ID"
            "ms", "ms-my", "ms_my" -> "ms-MY"
            else -> trimmed.replace("_", "-")
        }
    }

    /**
     * Gives exactly the same result as normalizeLocaleTag for every input.
     */
    fun normalizeLocale(tag: String?): String = normalizeLocaleTag(tag)

    fun normalizeBasicTag(tag: String?): String {
        val trimmed = tag?.trim() ?: ""
        if (trimmed.isEmpty()) return "zh-CN"

        // Bare codes outside this table pass through unchanged, so "en" stays "en" and "ja_jp"
        // becomes "ja-jp", not "ja-JP".
        return when (trimmed.lowercase(Locale.ROOT)) {
            "zh", "zh-cn", "zh_cn", "cn", "zh-hans", "zh_hans" -> "zh-CN"
            "zh-tw", "zh_tw", "zh-hant", "zh_hant" -> "zh-TW"
            "jp" -> "ja-JP"
            "kr" -> "ko-KR"
            else -> trimmed.replace("_", "-")
        }
    }
}
