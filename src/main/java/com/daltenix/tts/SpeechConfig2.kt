package com.daltenix.tts

import android.util.Log

/**
 * Speech configuration object
 */
object SpeechConfig2 {

    /**
     * voiceName is not derived from code: "yue-CN" uses a zh-HK voice, so neither can be built
     * from the other.
     */
    data class LanguageInfo(
        val code: String,
        val displayName: String,
        val voiceName: String
    )

    /**
     * Kept apart from supportedLanguages, so adding a language there does not make it common. Each
     * code here also has an entry in that list.
     */
    private val commonLanguageCodes = listOf("zh-CN", "en-US", "ja-JP", "ko-KR")
    /**
     * Supported languages with their display names and default voice names
     */
    val supportedLanguages = listOf(
        LanguageInfo("zh-CN", "中文（普通话）", "zh-CN-XiaoxiaoNeural"),
        LanguageInfo("en-US", "英语（美国）", "en-US-JennyNeural"),
        LanguageInfo("ja-JP", "日语", "ja-JP-NanamiNeural"),
        LanguageInfo("ko-KR", "韩语", "ko-KR-SunHiNeural"),
        LanguageInfo("fr-FR", "法语", "fr-FR-DeniseNeural"),
        LanguageInfo("de-DE", "德语", "de-DE-KatjaNeural"),
        LanguageInfo("es-ES", "西班牙语", "es-ES-ElviraNeural"),
        LanguageInfo("it-IT", "意大利语", "it-IT-ElsaNeural"),
        LanguageInfo("pt-BR", "葡萄牙语（巴西）", "pt-BR-FranciscaNeural"),
        LanguageInfo("ru-RU", "俄语", "ru-RU-SvetlanaNeural"),
        LanguageInfo("zh-TW", "中文（台湾）", "zh-TW-HsiaoChenNeural"),
        LanguageInfo("yue-CN", "粤语", "zh-HK-HiuGaaiNeural"),
    )

    fun getCommonLanguageCodes(): List<String> = commonLanguageCodes


    /**
     * Build realtime API URL for the given language
     */
    fun buildRecognitionUrl(language: String): String {
        // The language value is inserted as given, without URL encoding. Callers pass codes such
        // as "en-US" from supportedLanguages.
        val baseUrl = ServerSettings.url("wss://eastasia.stt.speech.microsoft.com/speech/recognition/conversation/cognitiveservices/v1?language=$language&format=simple")

        // 如果有自定义端点，添加查询参数
        val hostUrl = ""
        return if (hostUrl.isNotBlank()) {
            "$baseUrl&postprocessing=$hostUrl"
        } else {
            baseUrl
        }
    }

    /**
     * Build universal endpoint URL for multi-language recognition with LID (v2 API)
     * Note: Universal v2 endpoint does NOT support 'language' parameter, only 'lidEnabled'
     */
    fun buildUniversalUrl(): String {
        // Universal endpoint for multi-language recognition - minimal parameters only
        val baseUrl = ServerSettings.url("wss://eastasia.stt.speech.microsoft.com/speech/universal/v2?format=simple&lidEnabled=true")
            
        // 如果有自定义端点，添加查询参数
        val hostUrl = ""
        val finalUrl = if (hostUrl.isNotBlank()) {
            "$baseUrl&postprocessing=$hostUrl"
        } else {
            baseUrl
        }
        
        // Log the final URL to verify no language parameter
        Log.d("SpeechConfig", "Multi-language recognition URL: $finalUrl")
        // The check runs after postprocessing is appended, so any appended value is covered too.
        // It throws rather than return a URL containing language=.
        if (finalUrl.contains("language=")) {
            Log.e("SpeechConfig", "ERROR: URL contains language parameter for Universal v2 endpoint!")
            throw IllegalStateException("Universal v2 endpoint should not include 'language' parameter. Use lidEnabled=true instead.")
        }
        
        return finalUrl
    }

    /**
     * Language detection mode for multi-language recognition
     */
    enum class LanguageDetectionMode(val displayName: String, val description: String) {
        /**
         * displayName and description are text shown to the user. Program logic reads only the
         * constant.
         */
        AtStart(
            "开始时检测",
            "仅在开始时检测语言，适合单语言场景"
        ),
        Continuous(
            "连续检测",
            "持续检测语言变化，适合多语言混合场景"
        )
    }

}
