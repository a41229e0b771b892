/*
 * Builds and converts language-code data. multimodalLanguages takes each code from
 * AILanguageCode.getAllLanguageCodes and turns it into a map holding the code, a fixed voice list
 * and a Chinese display name from codeToChinese. codeToChinese names a code by the part before its
 * first hyphen. shortToLong expands bare codes into language-region form. The functions share no
 * state.
 */
package com.daltenix.eyeEar.utils

/**
 * Entries keep the order of getAllLanguageCodes, and an empty code list gives an empty result.
 */
fun multimodalLanguages():List<Map<String,Any>>{
    var allCodes = AILanguageCode.getAllLanguageCodes()
    var mixArr:ArrayList<Map<String,Any>> = arrayListOf()
    // Every entry gets this same list instance, whatever its own code is.
    val voiceArr = listOf<String>("zh-CN-XiaoxiaoMultilingualNeural","en-GB-AdaMultilingualNeural","fr-FR-VivienneMultilingualNeural","de-DE-SeraphinaMultilingualNeural","es-MX-DaliaMultilingualNeural","it-IT-IsabellaMultilingualNeural")
    allCodes.forEach {
        // "name" is whatever codeToChinese returns, so an unknown code shows up as the code
        // itself.
        mixArr.add(mapOf("code" to it,"voiceList" to voiceArr,"name" to codeToChinese(it)))
    }
    return mixArr
}

/**
 * A null code gives an empty string, not an exception.
 */
fun codeToChinese(code: String?): String {
    if (code == null) return ""
    return when {
        // The Traditional Chinese check ignores case and matches substrings, and it runs before
        // the prefix split. So "zh-TW" gives 中文繁体, while "zh-CN" falls through to the "zh" branch
        // and gives 中文.
        code.lowercase().contains("zh-hk") || code.lowercase().contains("zh-tw") -> "中文繁体"
        else -> {
            // Only the part before the first hyphen is lowercased. For example, "EN-us" becomes
            // "en" and gives 英语, but a bare "EN" is compared as it stands and matches nothing.
            val langCode = if (code.contains("-")) {
                code.split("-").first().lowercase()
            } else {
                code
            }
            // An unmatched prefix returns the original full code, not the prefix. For example,
            // "xx-YY" stays "xx-YY".
            when (langCode) {
                "af" -> "南非荷兰语"
                "am" -> "阿姆哈拉语"
                "ar" -> "阿拉伯语"
                "as" -> "阿萨姆语"
                "az" -> "阿塞拜疆语"
                "bg" -> "保加利亚语"
                "bn" -> "孟加拉语"
                "bs" -> "波斯尼亚语"
                "ca" -> "加泰罗尼亚语"
                "cs" -> "捷克语"
                "cy" -> "威尔士语"
                "da" -> "丹麦语"
                "de" -> "德语"
                "el" -> "希腊语"
                "en" -> "英语"
                "es" -> "西班牙语"
                "et" -> "爱沙尼亚语"
                "eu" -> "巴斯克语"
                "fa" -> "波斯语"
                "fi" -> "芬兰语"
                "fr" -> "法语"
                "ga" -> "爱尔兰语"
                "gl" -> "加利西亚语"
                "gu" -> "古吉拉特语"
                "he" -> "希伯来语"
                "hi" -> "印地语"
                "hr" -> "克罗地亚语"
                "hu" -> "匈牙利语"
                "hy" -> "亚美尼亚语"
                "id" -> "印度尼西亚语"
                "is" -> "冰岛语"
                "it" -> "意大利语"
                "ja" -> "日语"
                "jv" -> "爪哇语"
                "ka" -> "格鲁吉亚语"
                "kk" -> "哈萨克语"
                "km" -> "高棉语"
                "kn" -> "卡纳达语"
                "ko" -> "韩语"
                "lo" -> "老挝语"
                "lt" -> "立陶宛语"
                "lv" -> "拉脱维亚语"
                "mk" -> "马其顿语"
                "ml" -> "马拉雅拉姆语"
                "mn" -> "蒙古语"
                "mr" -> "马拉地语"
                "ms" -> "马来语"
                "mt" -> "马耳他语"
                "my" -> "缅甸语"
                "nb" -> "书面挪威语"
                "ne" -> "尼泊尔语"
                "nl" -> "荷兰语"
                "or" -> "奥里亚语"
                "pa" -> "旁遮普语"
                "pl" -> "波兰语"
                "ps" -> "普什图语"
                "pt" -> "葡萄牙语"
                "ro" -> "罗马尼亚语"
                "ru" -> "俄语"
                "si" -> "僧伽罗语"
                "sk" -> "斯洛伐克语"
                "sl" -> "斯洛文尼亚语"
                "so" -> "索马里语"
                "sq" -> "阿尔巴尼亚语"
                "sr" -> "塞尔维亚语"
                "sv" -> "瑞典语"
                "sw" -> "斯瓦希里语"
                "ta" -> "泰米尔语"
                "te" -> "泰卢固语"
                "th" -> "泰语"
                "tr" -> "土耳其语"
                "uk" -> "乌克兰语"
                "ur" -> "乌尔都语"
                "uz" -> "乌兹别克语"
                "vi" -> "越南语"
                "zh" -> "中文"
                "zu" -> "祖鲁语"
                "fil" -> "菲律宾语"
                "wuu" -> "吴语"
                "yue" -> "粤语"
                else -> code
            }
        }
    }
}

/**
 * A null code gives an empty string.
 */
fun shortToLong(code:String?):String{
    if (code == null)return ""
    // Chinese codes are matched case-insensitively, the rest exactly
    if (code.lowercase() == "cht") return "zh-HK"
    // Both "zh" and "cn" map to "zh-CN" in any case.
    if (code.lowercase() == "zh" || code.lowercase() == "cn") return "zh-CN"
    // The remaining codes match case-sensitively and exactly. "en" gives "en-US" and "pt" gives
    // "pt-PT", but "EN" or an already long code like "en-GB" reaches the else branch.
    return when(code){
        "af" -> "af-ZA"
        "am" -> "am-ET"
        "ar" -> "ar-SA"
        "as" -> "as-IN"
        "az" -> "az-AZ"
        "bg" -> "bg-BG"
        "bn" -> "bn-IN"
        "bs" -> "bs-BA"
        "ca" -> "ca-ES"
        "cs" -> "cs-CZ"
        "cy" -> "cy-GB"
        "da" -> "da-DK"
        "de" -> "de-DE"
        "el" -> "el-GR"
        "en" -> "en-US"
        "es" -> "es-ES"
        "et" -> "et-EE"
        "eu" -> "eu-ES"
        "fa" -> "fa-IR"
        "fi" -> "fi-FI"
        "fil" -> "fil-PH"
        "fr" -> "fr-FR"
        "ga" -> "ga-IE"
        "gl" -> "gl-ES"
        "gu" -> "gu-IN"
        "he" -> "he-IL"
        "hi" -> "hi-IN"
        "hr" -> "hr-HR"
        "hu" -> "hu-HU"
        "hy" -> "hy-AM"
        "id" -> "id-ID"
        "is" -> "is-IS"
        "it" -> "it-IT"
        "ja" -> "ja-JP"
        "jv" -> "jv-ID"
        "jy" -> "ka-GE"
        "ka" -> "ka-GE"
        "kk" -> "kk-KZ"
        "km" -> "km-KH"
        "kn" -> "kn-IN"
        "ko" -> "ko-KR"
        "lo" -> "lo-LA"
        "lt" -> "lt-LT"
        "lv" -> "lv-LV"
        "mk" -> "mk-MK"
        "ml" -> "ml-IN"
        "mn" -> "mn-MN"
        "mr" -> "mr-IN"
        "ms" -> "ms-MY"
        "mt" -> "mt-MT"
        "my" -> "my-MM"
        "nb" -> "nb-NO"
        "ne" -> "ne-NP"
        "nl" -> "nl-NL"
        "or" -> "or-IN"
        "pa" -> "pa-IN"
        "pl" -> "pl-PL"
        "ps" -> "ps-AF"
        "pt" -> "pt-PT"
        "ro" -> "ro-RO"
        "ru" -> "ru-RU"
        "si" -> "si-LK"
        "sk" -> "sk-SK"
        "sl" -> "sl-SI"
        "so" -> "so-SO"
        "sq" -> "sq-AL"
        "sr" -> "sr-RS"
        "sv" -> "sv-SE"
        "sw" -> "sw-KE"
        "ta" -> "ta-IN"
        "te" -> "te-IN"
        "th" -> "th-TH"
        "tr" -> "tr-TR"
        "uk" -> "uk-UA"
        "ur" -> "ur-IN"
        "uz" -> "uz-UZ"
        "vi" -> "vi-VN"
        "zu" -> "zu-ZA"
        else -> {
            // Unmatched input comes back unchanged, so passing "zh-CN" again returns "zh-CN".
            code
        }
    }
}
