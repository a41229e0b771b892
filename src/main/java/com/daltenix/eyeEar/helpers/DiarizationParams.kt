/*
 * Builds the locale and speaker-diarization settings map for a speech request from a language tag
 * and a speaker count.
 */
package com.daltenix.eyeEar.helpers

import java.util.Locale

object DiarizationParams {
    fun buildDiarizationParams(lan: String?, number: Int): Map<String, Any> {
        require(number > 0) { "说话人数必须大于 0" }
        // A null language defaults to zh-CN, and underscores become hyphens so "en_US" parses as
        // the tag en-US.
        val normalizedLanguage = (lan ?: "zh-CN").trim().replace('_', '-')
        val locale = Locale.forLanguageTag(normalizedLanguage)
        val language = locale.language
        require(language.isNotBlank()) { "识别语言不能为空或无效" }
        // A count of one turns diarization off, while 3 gives enabled true with maxSpeakers 3.
        val diarization = if (number == 1) {
            mapOf("enabled" to false)
        } else {
            mapOf("enabled" to true, "maxSpeakers" to number)
        }
        return mapOf("locales" to listOf(locale.toLanguageTag()), "diarization" to diarization)
    }
}
