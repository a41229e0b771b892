package com.daltenix.tts

import java.util.Locale

object LanguageUtils {
    /** "zh", "zh_cn", "zh-CN" and the like. */
    fun isChinese(language: String?): Boolean = language.orEmpty().lowercase(Locale.ROOT).startsWith("zh")

    /** The translation code of a recognition language: "en_us" gives "en". */
    fun toTargetLanguage(language: String?): String =
        language.orEmpty().substringBefore('_').substringBefore('-').lowercase(Locale.ROOT)
}
