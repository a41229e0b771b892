/*
 * Thirty languages, each pairing a two-letter code with a full locale tag.
 */
package com.daltenix.ctc.base

/** Short language codes and their full tags. */
enum class Language(val code: String, val fullCode: String) {
    Zh("zh", "zh-CN"),
    En("en", "en-US"),
    Ja("ja", "ja-JP"),
    Ko("ko", "ko-KR"),
    Fr("fr", "fr-FR"),
    De("de", "de-DE"),
    Es("es", "es-ES"),
    It("it", "it-IT"),
    /**
     * Portuguese maps to the pt-BR tag.
     */
    Pt("pt", "pt-BR"),
    Ru("ru", "ru-RU"),
    Ar("ar", "ar-SA"),
    Th("th", "th-TH"),
    Vi("vi", "vi-VN"),
    Id("id", "id-ID"),
    Ms("ms", "ms-MY"),
    Hi("hi", "hi-IN"),
    Tr("tr", "tr-TR"),
    Nl("nl", "nl-NL"),
    Pl("pl", "pl-PL"),
    Sv("sv", "sv-SE"),
    Da("da", "da-DK"),
    Fi("fi", "fi-FI"),
    Cs("cs", "cs-CZ"),
    El("el", "el-GR"),
    Ro("ro", "ro-RO"),
    Bg("bg", "bg-BG"),
    Sl("sl", "sl-SI"),
    Et("et", "et-EE"),
    Uk("uk", "uk-UA"),
    He("he", "he-IL");

    companion object {
        /**
         * The match on code is exact and case-sensitive: "zh" gives Zh, while "zh-CN" or "ZH" give
         * null.
         */
        fun of(code: String): Language? = entries.firstOrNull { it.code == code }
    }
}
