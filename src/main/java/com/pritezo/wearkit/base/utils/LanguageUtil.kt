package com.pritezo.wearkit.base.utils

import com.pritezo.wearkit.base.isZhCN
import java.util.Locale

/**
 * The language codes the devices use.
 */
object LanguageUtil {

    const val CHINESE_SIMPLIFIED = 1
    const val CHINESE_TRADITIONAL = 2
    const val ENGLISH = 3
    const val GERMAN = 4
    const val RUSSIAN = 5
    const val SPANISH = 6
    const val PORTUGUESE = 7
    const val FRENCH = 8
    const val JAPANESE = 9
    const val ARABIC = 10
    const val DUTCH = 11
    const val ITALIAN = 12
    const val BENGALI = 13
    const val CROATIAN = 14
    const val CZECH = 15
    const val DANISH = 16
    const val GREEK = 17
    const val HEBREW = 18
    const val HINDI = 19
    const val HUNGARIAN = 20
    const val INDONESIAN = 21
    const val KOREAN = 22
    const val MALAY = 23
    const val PERSIAN = 24
    const val POLISH = 25
    const val ROMANIAN = 26
    const val SERBIAN = 27
    const val SWEDISH = 28
    const val THAI = 29
    const val TURKISH = 30
    const val URDU = 31
    const val VIETNAMESE = 32
    const val CATALAN = 33
    const val LATVIAN = 34
    const val LITHUANIAN = 35
    const val NORWEGIAN = 36
    const val SLOVAK = 37
    const val SLOVENIAN = 38
    const val BULGARIAN = 39
    const val UKRAINIAN = 40
    const val FILIPINO = 41
    const val FINNISH = 42

    private val BY_LANGUAGE = mapOf(
        "en" to ENGLISH, "de" to GERMAN, "ru" to RUSSIAN, "es" to SPANISH, "pt" to PORTUGUESE,
        "fr" to FRENCH, "ja" to JAPANESE, "ar" to ARABIC, "nl" to DUTCH, "it" to ITALIAN,
        "bn" to BENGALI, "hr" to CROATIAN, "cs" to CZECH, "da" to DANISH, "el" to GREEK,
        "he" to HEBREW, "iw" to HEBREW, "hi" to HINDI, "hu" to HUNGARIAN, "in" to INDONESIAN,
        "id" to INDONESIAN, "ko" to KOREAN, "ms" to MALAY, "fa" to PERSIAN, "pl" to POLISH,
        "ro" to ROMANIAN, "sr" to SERBIAN, "sv" to SWEDISH, "th" to THAI, "tr" to TURKISH,
        "ur" to URDU, "vi" to VIETNAMESE, "ca" to CATALAN, "lv" to LATVIAN, "lt" to LITHUANIAN,
        "nb" to NORWEGIAN, "no" to NORWEGIAN, "sk" to SLOVAK, "sl" to SLOVENIAN, "bg" to BULGARIAN,
        "uk" to UKRAINIAN, "fil" to FILIPINO, "tl" to FILIPINO, "fi" to FINNISH,
    )

    /**
     * The code of the locale's language: Chinese is simplified or traditional by script and
     * region; a language without a code gives English.
     */
    @JvmStatic
    fun getLanguageType(locale: Locale): Int {
        if (locale.language == Locale.CHINESE.language) {
            return if (locale.isZhCN()) CHINESE_SIMPLIFIED else CHINESE_TRADITIONAL
        }
        return BY_LANGUAGE[locale.language] ?: ENGLISH
    }
}
