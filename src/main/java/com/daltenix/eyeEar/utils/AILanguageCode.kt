/*
 * Turns free-form language tags into one of a fixed set of enum constants, each holding a tag
 * string. getEnumByPrefix is the main entry point. It first tries a case-insensitive match on the
 * whole trimmed tag, then looks up the part before the first hyphen in prefixFallbacks, and
 * otherwise returns EN_US, so it never returns null. isPrefixInEnum answers a looser yes/no
 * question by comparing only the language part against the constants' own codes.
 * getAllLanguageCodes exposes the tag strings in declaration order.
 */
package com.daltenix.eyeEar.utils

/**
 * code is the string matched against input. Most codes are language-region pairs, but the two
 * regional Chinese entries have a third hyphen-separated part.
 */
enum class AILanguageCode(val code: String) {
    AF_ZA("af-ZA"),          // Afrikaans
    AM_ET("am-ET"),          // Amharic
    AR_SA("ar-SA"),          // Arabic
    AS_IN("as-IN"),          // Assamese
    AZ_AZ("az-AZ"),          // Azerbaijani
    BG_BG("bg-BG"),          // Bulgarian
    BN_IN("bn-IN"),          // Bengali
    BS_BA("bs-BA"),          // Bosnian
    CA_ES("ca-ES"),          // Catalan
    CS_CZ("cs-CZ"),          // Czech
    CY_GB("cy-GB"),          // Welsh
    DA_DK("da-DK"),          // Danish
    DE_DE("de-DE"),          // German
    EL_GR("el-GR"),          // Greek
    EN_US("en-US"),          // English
    ES_ES("es-ES"),          // Spanish (Spain)
    ES_MX("es-MX"),          // Spanish (Mexico)
    ET_EE("et-EE"),          // Estonian
    EU_ES("eu-ES"),          // Basque
    FA_IR("fa-IR"),          // Persian
    FI_FI("fi-FI"),          // Finnish
    FIL_PH("fil-PH"),        // Filipino
    FR_FR("fr-FR"),          // French
    GA_IE("ga-IE"),          // Irish
    GL_ES("gl-ES"),          // Galician
    GU_IN("gu-IN"),          // Gujarati
    HE_IL("he-IL"),          // Hebrew
    HI_IN("hi-IN"),          // Hindi
    HR_HR("hr-HR"),          // Croatian
    HU_HU("hu-HU"),          // Hungarian
    HY_AM("hy-AM"),          // Armenian
    ID_ID("id-ID"),          // Indonesian
    IS_IS("is-IS"),          // Icelandic
    IT_IT("it-IT"),          // Italian
    JA_JP("ja-JP"),          // Japanese
    JV_ID("jv-ID"),          // Javanese
    KA_GE("ka-GE"),          // Georgian
    KK_KZ("kk-KZ"),          // Kazakh
    KM_KH("km-KH"),          // Khmer
    KN_IN("kn-IN"),          // Kannada
    KO_KR("ko-KR"),          // Korean
    LO_LA("lo-LA"),          // Lao
    LT_LT("lt-LT"),          // Lithuanian
    LV_LV("lv-LV"),          // Latvian
    MK_MK("mk-MK"),          // Macedonian
    ML_IN("ml-IN"),          // Malayalam
    MN_MN("mn-MN"),          // Mongolian
    MR_IN("mr-IN"),          // Marathi
    MS_MY("ms-MY"),          // Malay
    MT_MT("mt-MT"),          // Maltese
    MY_MM("my-MM"),          // Burmese
    NB_NO("nb-NO"),          // Norwegian Bokmål
    NE_NP("ne-NP"),          // Nepali
    NL_NL("nl-NL"),          // Dutch
    OR_IN("or-IN"),          // Odia
    PA_IN("pa-IN"),          // Punjabi
    PL_PL("pl-PL"),          // Polish
    PS_AF("ps-AF"),          // Pashto
    PT_PT("pt-PT"),          // Portuguese
    RO_RO("ro-RO"),          // Romanian
    RU_RU("ru-RU"),          // Russian
    SI_LK("si-LK"),          // Sinhala
    SK_SK("sk-SK"),          // Slovak
    SL_SI("sl-SI"),          // Slovenian
    SO_SO("so-SO"),          // Somali
    SQ_AL("sq-AL"),          // Albanian
    SR_RS("sr-RS"),          // Serbian
    SV_SE("sv-SE"),          // Swedish
    SW_KE("sw-KE"),          // Swahili (Kenya)
    SW_TZ("sw-TZ"),          // Swahili (Tanzania)
    TA_IN("ta-IN"),          // Tamil
    TE_IN("te-IN"),          // Telugu
    TH_TH("th-TH"),          // Thai
    TR_TR("tr-TR"),          // Turkish
    UK_UA("uk-UA"),          // Ukrainian
    UR_IN("ur-IN"),          // Urdu
    UZ_UZ("uz-UZ"),          // Uzbek
    VI_VN("vi-VN"),          // Vietnamese
    WUU_CN("wuu-CN"),        // Wu Chinese
    YUE_CN("yue-CN"),        // Cantonese
    ZH_CN("zh-CN"),          // Mandarin Chinese
    ZH_CN_SHANDONG("zh-CN-shandong"), // Shandong Chinese
    ZH_CN_SICHUAN("zh-CN-sichuan"),   // Sichuan Chinese
    ZH_HK("zh-HK"),          // Cantonese (Hong Kong)
    ZH_TW("zh-TW"),          // Mandarin (Taiwan)
    ZU_ZA("zu-ZA");          // Zulu

    companion object {
        /**
         * The list follows the declaration order of the constants, from "af-ZA" to "zu-ZA", and no
         * code appears twice.
         */
        fun getAllLanguageCodes(): List<String> {
            return values().map { it.code }
        }

        /**
         * Null or empty input returns EN_US at once. Whitespace-only input passes this check,
         * trims to "", finds neither an exact nor a fallback match, and also ends at EN_US.
         */
        fun getEnumByPrefix(prefix: String?): AILanguageCode {
            if (prefix.isNullOrEmpty()) {
                return EN_US
            }

            // Trimming happens before both lookups, so " de-DE " still matches DE_DE exactly.
            val trimmedPrefix = prefix.trim()

            // The comparison ignores case, so "ZH-cn-Sichuan" resolves to ZH_CN_SICHUAN. An exact
            // match wins over the prefix map, which is how "zh-TW" gets ZH_TW rather than the
            // ZH_CN fallback.
            val exactMatch = AILanguageCode.values().firstOrNull {
                it.code.equals(trimmedPrefix, ignoreCase = true)
            }

            if (exactMatch != null) {
                return exactMatch
            }

            // split always returns at least one element, so first() cannot throw. "pt-BR" gives
            // "pt", and a tag with no hyphen such as "FR" gives "fr".
            val languagePrefix = trimmedPrefix.split("-").first().lowercase()

            // Each prefix maps to a single constant, so regional variants collapse: "es-AR"
            // becomes ES_ES and "sw-UG" becomes SW_KE. The map also accepts "zn" and "cn" for
            // ZH_CN, neither of which is the prefix of any code. An unlisted prefix such as "xx"
            // returns EN_US.
            return prefixFallbacks[languagePrefix] ?: EN_US
        }

        /**
         * Returns true when the language part of the input equals the language part of any
         * constant's code. It checks the constants rather than prefixFallbacks, so "zn" or "cn"
         * return false here even though getEnumByPrefix maps them to ZH_CN.
         */
        fun isPrefixInEnum(prefix: String?): Boolean {
            if(prefix.isNullOrEmpty()) {
                return false
            }
            // Splitting comes before trimming, so only whitespace around the first piece is
            // removed: " en -GB" gives "en". Case is folded on both sides, so "EN" and "en" count
            // as the same.
            val languagePrefix = prefix.split("-")[0].trim().lowercase()
            // Several constants share a prefix; "zh" appears in ZH_CN, ZH_HK, ZH_TW and both
            // regional Chinese codes. any() stops at the first hit.
            return AILanguageCode.values().any {
                val enumPrefix =
                    it.code.split("-")[0].lowercase() // Get the language prefix of the enum value
                enumPrefix == languagePrefix
            }
        }

        /**
         * getEnumByPrefix lowercases its key before the lookup, so new keys must be lowercase to
         * be reachable. Where several constants share a language, the map picks one: "es" gives
         * ES_ES, "sw" gives SW_KE, and "zh" gives ZH_CN. ES_MX, SW_TZ, ZH_HK, ZH_TW,
         * ZH_CN_SHANDONG and ZH_CN_SICHUAN are reachable only through an exact match.
         */
        private val prefixFallbacks = mapOf(
            "af" to AILanguageCode.AF_ZA,
            "am" to AILanguageCode.AM_ET,
            "as" to AILanguageCode.AS_IN,
            "az" to AILanguageCode.AZ_AZ,
            "bg" to AILanguageCode.BG_BG,
            "bn" to AILanguageCode.BN_IN,
            "bs" to AILanguageCode.BS_BA,
            "ca" to AILanguageCode.CA_ES,
            "cs" to AILanguageCode.CS_CZ,
            "cy" to AILanguageCode.CY_GB,
            "da" to AILanguageCode.DA_DK,
            "de" to AILanguageCode.DE_DE,
            "el" to AILanguageCode.EL_GR,
            "en" to AILanguageCode.EN_US,
            "es" to AILanguageCode.ES_ES,
            "et" to AILanguageCode.ET_EE,
            "eu" to AILanguageCode.EU_ES,
            "fa" to AILanguageCode.FA_IR,
            "fi" to AILanguageCode.FI_FI,
            "fil" to AILanguageCode.FIL_PH,
            "fr" to AILanguageCode.FR_FR,
            "ga" to AILanguageCode.GA_IE,
            "gl" to AILanguageCode.GL_ES,
            "gu" to AILanguageCode.GU_IN,
            "he" to AILanguageCode.HE_IL,
            "hi" to AILanguageCode.HI_IN,
            "hr" to AILanguageCode.HR_HR,
            "hu" to AILanguageCode.HU_HU,
            "hy" to AILanguageCode.HY_AM,
            "id" to AILanguageCode.ID_ID,
            "is" to AILanguageCode.IS_IS,
            "it" to AILanguageCode.IT_IT,
            "ja" to AILanguageCode.JA_JP,
            "jv" to AILanguageCode.JV_ID,
            "ka" to AILanguageCode.KA_GE,
            "kk" to AILanguageCode.KK_KZ,
            "km" to AILanguageCode.KM_KH,
            "kn" to AILanguageCode.KN_IN,
            "ko" to AILanguageCode.KO_KR,
            "lo" to AILanguageCode.LO_LA,
            "lt" to AILanguageCode.LT_LT,
            "lv" to AILanguageCode.LV_LV,
            "mk" to AILanguageCode.MK_MK,
            "ml" to AILanguageCode.ML_IN,
            "mn" to AILanguageCode.MN_MN,
            "mr" to AILanguageCode.MR_IN,
            "ms" to AILanguageCode.MS_MY,
            "mt" to AILanguageCode.MT_MT,
            "my" to AILanguageCode.MY_MM,
            "nb" to AILanguageCode.NB_NO,
            "ne" to AILanguageCode.NE_NP,
            "nl" to AILanguageCode.NL_NL,
            "or" to AILanguageCode.OR_IN,
            "pa" to AILanguageCode.PA_IN,
            "pl" to AILanguageCode.PL_PL,
            "ps" to AILanguageCode.PS_AF,
            "pt" to AILanguageCode.PT_PT,
            "ro" to AILanguageCode.RO_RO,
            "ru" to AILanguageCode.RU_RU,
            "si" to AILanguageCode.SI_LK,
            "sk" to AILanguageCode.SK_SK,
            "sl" to AILanguageCode.SL_SI,
            "so" to AILanguageCode.SO_SO,
            "sq" to AILanguageCode.SQ_AL,
            "sr" to AILanguageCode.SR_RS,
            "sv" to AILanguageCode.SV_SE,
            "sw" to AILanguageCode.SW_KE,
            "ta" to AILanguageCode.TA_IN,
            "te" to AILanguageCode.TE_IN,
            "th" to AILanguageCode.TH_TH,
            "tr" to AILanguageCode.TR_TR,
            "uk" to AILanguageCode.UK_UA,
            "ur" to AILanguageCode.UR_IN,
            "uz" to AILanguageCode.UZ_UZ,
            "vi" to AILanguageCode.VI_VN,
            "wuu" to AILanguageCode.WUU_CN,
            "yue" to AILanguageCode.YUE_CN,
            "zh" to AILanguageCode.ZH_CN,
            "zn" to AILanguageCode.ZH_CN,
            "cn" to AILanguageCode.ZH_CN,
            "zu" to AILanguageCode.ZU_ZA,
            "ar" to AILanguageCode.AR_SA,
        )
    }
}
