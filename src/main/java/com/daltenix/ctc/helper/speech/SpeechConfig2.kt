/*
 * Holds speech-service settings: credentials taken from AppConfig's overseas config, the languages
 * offered with their display names and neural voice names, and the language-detection modes.
 */
package com.daltenix.ctc.helper.speech

import com.daltenix.eyeEar.config.AppConfig

object SpeechConfig2 {

	// Read once when the object is first loaded
	val accessKey: String = AppConfig.settings.get().config().overseasConfig.ak
	val secretName: String = AppConfig.settings.get().config().overseasConfig.sn

	/**
	 * Each entry pairs a locale code with a UI label and a voice; yue-CN is the only one whose
	 * voice uses a different locale prefix, zh-HK.
	 */
	val languageInfos: List<LanguageInfo> = listOf(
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
		LanguageInfo("yue-CN", "粤语", "zh-HK-HiuGaaiNeural")
	)

	/**
	 * A separate four-code literal, not derived from languageInfos, so edits there do not reach
	 * it.
	 */
	val languageCodes: List<String> = listOf("zh-CN", "en-US", "ja-JP", "ko-KR")

	data class LanguageInfo(
		val code: String,
		val displayName: String,
		val voiceName: String
	)

	/**
	 * AtStart detects the language once; Continuous keeps tracking switches in mixed-language
	 * speech.
	 */
	enum class DetectMode(val displayName: String, val description: String) {
		AtStart("开始时检测", "仅在开始时检测语言，适合单语言场景"),
		Continuous("连续检测", "持续检测语言变化，适合多语言混合场景");
	}
}
