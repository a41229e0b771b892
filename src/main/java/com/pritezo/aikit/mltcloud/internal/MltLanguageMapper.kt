/*
 * Converts locale strings into the language codes used for translation and for overseas ASR. Every
 * code is derived from the part of the locale before the first '-' or '_'.
 */
package com.pritezo.aikit.mltcloud.internal

import com.daltenix.ctc.base.Language
import java.util.Locale

internal object MltLanguageMapper {
    private val TRANSLATE_CODE = mapOf(
        "es" to "spa",
        "fr" to "fra",
        "ja" to "jp",
        "ar" to "ara",
        "ko" to "kor",
        "bg" to "bul",
        "et" to "est",
        "da" to "dan",
        "fi" to "fin",
        "ro" to "rom",
        "sl" to "slo",
        "sv" to "swe",
        "vi" to "vie",
    )

    /**
     * A lowercased base code is mapped through the table when it is present and otherwise returned
     * as is; for example, "es-ES" gives "spa" and "de" gives "de".
     */
    fun translateCode(locale: String): String = TRANSLATE_CODE[isoCode(locale)] ?: isoCode(locale)

    /**
     * Returns a full tag that includes a region; for example, "en_US" becomes "en-US" and "nb"
     * becomes "nb-NO". Any other bare code is completed through Language.of, and if that gives a
     * null or empty code, require throws IllegalArgumentException.
     */
    fun overseasAsrCode(locale: String): String {
        val normalized = locale.trim().replace('_', '-')
        val completeTag = if ('-' in normalized) {
            normalized
        } else if (normalized.lowercase(Locale.ROOT) == "nb") {
            "nb-NO"
        } else {
            Language.of(normalized.lowercase(Locale.ROOT))?.fullCode.orEmpty()
        }
        require(completeTag.isNotEmpty()) { "海外 ASR 需要包含地区的完整语言码，无法补全: $locale" }
        // Locale.Builder throws IllformedLocaleException for a malformed tag, and a tag without a
        // country, such as "zh-Hans", fails the require that follows.
        val parsed = Locale.Builder().setLanguageTag(completeTag).build()
        require(parsed.language.isNotEmpty() && parsed.country.isNotEmpty()) { "海外 ASR 需要包含地区的完整语言码，无法补全: $locale" }
        return parsed.toLanguageTag()
    }

    /**
     * Everything after the first '-' or '_' is dropped and the rest is lowercased; for example,
     * "ZH_cn" gives "zh".
     */
    fun isoCode(locale: String): String = locale.substringBefore('-').substringBefore('_').lowercase(Locale.ROOT)

    fun isChinese(locale: String): Boolean = isoCode(locale) == "zh"
}
