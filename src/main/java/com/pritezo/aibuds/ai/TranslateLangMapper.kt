/*
 * Turns the device's translate language codes into locale strings for the ASR request through a
 * fixed code table. Codes missing from the table fall back to zh for source and en for target.
 */
package com.pritezo.aibuds.ai

import com.pritezo.wearkit.apis.model.speech.WKTranslateLang

/**
 * 设备 1 字节语言码 → locale。
 */
private val TRANSLATE_BYTE_TO_LOCALE = mapOf<Int, String>(
    1 to "zh", 2 to "zh-TW", 3 to "en", 4 to "de", 5 to "ru",
    6 to "es", 7 to "pt", 8 to "fr", 9 to "ja", 10 to "ar",
    11 to "nl", 12 to "it", 15 to "cs", 16 to "da",
    17 to "el", 20 to "hu", 22 to "ko", 25 to "pl",
    26 to "ro", 28 to "sv", 29 to "th", 32 to "vi", 38 to "sl",
    39 to "bg", 42 to "fi", 49 to "et",
)

fun resolveTranslateLocales(lang: WKTranslateLang?): TranslateLocalePair {
    // With a null lang the system-locale default is used; a source code of 13 has no entry, so
    // source becomes zh.
    val code = lang ?: WKTranslateLang.defaultFromSystemLocale()
    return TranslateLocalePair(
        source = TRANSLATE_BYTE_TO_LOCALE[code.source.toInt()] ?: "zh",
        target = TRANSLATE_BYTE_TO_LOCALE[code.target.toInt()] ?: "en",
    )
}

/** The locales of a translation: from source to target. */
data class TranslateLocalePair(val source: String, val target: String)
