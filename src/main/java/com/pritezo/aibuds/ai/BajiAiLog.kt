/*
 * Formats AI log lines under one tag, each prefixed with a normalized project value and the last
 * four alphanumeric characters of a device identifier, so that lines from the same device and
 * project can be matched.
 */
package com.pritezo.aibuds.ai

import java.util.Locale

import timber.log.Timber

/** AI 结构化日志：带 project 与设备 mac 尾 4 位，便于关联。 */
object BajiAiLog {
    const val TAG = "BajiAi"

    /** 去前导零 + 大写，仅日志关联；空→"-"。 */
    fun normalizeProject(raw: String?): String {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) return "-"
        // For example, " 00a1 " becomes "A1", and "000" strips to empty and becomes "-".
        val stripped = trimmed.dropWhile { it == '0' }
        return stripped.uppercase(Locale.ROOT).ifEmpty { "-" }
    }

    /** 设备标识（仅字母数字）尾 4 位；空→"-"。 */
    fun macSuffix(mac: String?): String {
        if (mac.isNullOrBlank()) return "-"
        // For example, "AA:BB:CC:DD:EE:F1" becomes "EEF1", and "ab" stays "ab".
        val clean = mac.filter { it.isLetterOrDigit() }
        if (clean.isEmpty()) return "-"
        return if (clean.length <= 4) clean else clean.takeLast(4)
    }

    fun i(phase: String, message: String, project: String? = null, mac: String? = null) {
        Timber.tag(TAG).i("project=%s mac=%s phase=%s %s", normalizeProject(project), macSuffix(mac), phase, message)
    }

    fun w(phase: String, message: String, project: String? = null, mac: String? = null) {
        Timber.tag(TAG).w("project=%s mac=%s phase=%s %s", normalizeProject(project), macSuffix(mac), phase, message)
    }
}
