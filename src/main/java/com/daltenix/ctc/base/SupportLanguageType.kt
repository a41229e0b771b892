/*
 * Enumerates the language-list categories with their wire strings.
 */
package com.daltenix.ctc.base

enum class SupportLanguageType(@JvmField val value: String) {
    SIMULTANEOUS("simultaneous"),     // 同声
    RECORDING("recording"),           // 录音
    MS_TRANSLATE("ms_translate"),
    AI_PROMPT("ai_prompt"),           // AI提示词
    TTS("tts");                       // TTS

    companion object {
        @JvmStatic
        fun fromValue(value: String): SupportLanguageType? {
            return values().firstOrNull { it.value == value }
        }
    }
}
