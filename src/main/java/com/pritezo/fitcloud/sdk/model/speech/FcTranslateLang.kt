/*
 * Pairs source and target language byte codes and builds a default pair from a locale.
 */
package com.pritezo.fitcloud.sdk.model.speech

import java.util.Locale

/**
 * 语言源及目标
 */
data class FcTranslateLang(

    /**
     * 源语言
     */
    val source: Byte,

    /**
     * 目标语言
     */
    val target: Byte,
) {
    companion object {

        const val LANG_ZH: Byte = 1

        const val LANG_EN: Byte = 3

        /**
         * 通过系统语言得到源语言与目标语言对
         */
        fun defaultFromSystemLocale(
            locale: Locale = Locale.getDefault(),
        ): FcTranslateLang {
            // Compares only the language part, so any Chinese locale gives ZH to EN, and every
            // other locale gives EN to ZH.
            return if (locale.language == Locale.CHINESE.language) {
                FcTranslateLang(LANG_ZH, LANG_EN)
            } else {
                FcTranslateLang(LANG_EN, LANG_ZH)
            }
        }
    }
}
