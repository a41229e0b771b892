/*
 * Lists the supported languages, each with a short code, a locale tag and an Azure neural voice
 * name, so one lookup gives both the tag to send and the voice that speaks it.
 */
package com.daltenix.eyeEar.data

/** Languages with their full tag and Azure voice; of() takes the short code or the full tag. */
enum class Language(val code: String, val fullCode: String, val voiceName: String) {
    Zh("zh", "zh-CN", "zh-CN-XiaoxiaoNeural"),
    Yue("yue", "yue-CN", "yue-CN-XiaoMinNeural"),
    En("en", "en-US", "en-US-JennyNeural"),
    Ja("ja", "ja-JP", "ja-JP-NanamiNeural"),
    Ko("ko", "ko-KR", "ko-KR-SunHiNeural"),
    Fr("fr", "fr-FR", "fr-FR-DeniseNeural"),
    De("de", "de-DE", "de-DE-KatjaNeural"),
    Es("es", "es-ES", "es-ES-ElviraNeural"),
    It("it", "it-IT", "it-IT-ElsaNeural"),
    Pt("pt", "pt-BR", "pt-BR-FranciscaNeural"),
    Ru("ru", "ru-RU", "ru-RU-SvetlanaNeural"),
    Ar("ar", "ar-SA", "ar-SA-ZariyahNeural"),
    Th("th", "th-TH", "th-TH-PremwadeeNeural"),
    Vi("vi", "vi-VN", "vi-VN-HoaiMyNeural"),
    Hi("hi", "hi-IN", "hi-IN-SwaraNeural"),
    As("as", "as-IN", "as-IN-YashicaNeural"),
    Pa("pa", "pa-IN", "pa-IN-OjasNeural"),
    Gu("gu", "gu-IN", "gu-IN-DhwaniNeural"),
    Or("or", "or-IN", "or-IN-SubhasiniNeural");

    companion object {
        /**
         * Both fields are compared ignoring case, so "EN" and "en-us" both give En; null or an
         * unlisted code matches nothing and gives null.
         */
        fun of(code: String?): Language? =
            entries.firstOrNull { it.code.equals(code, true) || it.fullCode.equals(code, true) }
    }
}
