/*
 * Holds a pair of language byte codes, and picks a default pair from a locale's language.
 */
package com.pritezo.wearkit.apis.model.speech

import java.util.Locale

data class WKTranslateLang(
    val source: Byte,
    val target: Byte
) {

    companion object {
        const val LANG_ZH = 0x01.toByte()
        const val LANG_EN = 0x03.toByte()

        fun defaultFromSystemLocale(locale: Locale = Locale.getDefault()): WKTranslateLang {
            val sourceLang: Byte
            val targetLang: Byte
            // Only the language part is compared, so any Chinese region gives LANG_ZH to LANG_EN,
            // and every other locale gives the reverse pair.
            if (locale.language == Locale.CHINESE.language) {
                sourceLang = LANG_ZH
                targetLang = LANG_EN
            } else {
                //other default en
                targetLang = LANG_ZH
                sourceLang = LANG_EN
            }
            return WKTranslateLang(sourceLang, targetLang)
        }
    }
}
