/*
 * Turns raw ASR result JSON from the domestic and overseas services into MltAsrEvent values, or
 * null when the payload cannot be mapped. Both entry points reject blank input and parse inside
 * runCatching, so malformed JSON yields null. Fields are read through the strict helpers, which
 * accept only non-blank strings.
 */
package com.pritezo.aikit.mltcloud.internal

import org.json.JSONObject

/**
 * ASR 结果 JSON 纯解析。
 *
 *  - **国内**：err_no 非 0 → 失败；否则按 type 分发：MID_TEXT→部分；FIN_TEXT→句级终稿。
 *  - **海外**：error 或 recognitionstatus=Failed → 失败；reason=SessionStopped→终止；
 *      否则按 reason 分发：RecognizingSpeech→部分；RecognizedSpeech→句级终稿；NoMatch→空识别。
 *  - 各字段须为精确 JSON 类型，不做自由类型转换或全文子串嗅探。
 * 载荷非 JSON / 字段类型不符 / 结构不符 / 未知值 → 返回 null，绝不降级猜测。
 */
internal object MltAsrResultParser {

    fun parseDomestic(raw: String?): MltAsrEvent? {
        if (raw.isNullOrBlank()) return null
        return runCatching {
            val obj = JSONObject(raw)
            // strictErrorCode returns 0 when err_no is absent, so
            // {"type":"MID_TEXT","result":"hi"} gives Partial("hi"). An err_no of unusable type
            // gives null.
            when (val code = obj.strictErrorCode()) {
                null -> null
                0 -> obj.strictText("result")?.let {
                    when (obj.strictText("type")) {
                        "MID_TEXT" -> MltAsrEvent.Partial(it)
                        "FIN_TEXT" -> MltAsrEvent.SentenceFinal(it)
                        else -> null // 未知 type 不猜测
                    }
                }
                else -> MltAsrEvent.Failure(code, obj.strictText("err_msg") ?: "")
            }
        }.getOrNull()
    }

    fun parseOverseas(raw: String?): MltAsrEvent? {
        if (raw.isNullOrBlank()) return null
        return runCatching {
            val obj = JSONObject(raw)
            val error = obj.strictText("error")
            val status = obj.strictText("recognitionstatus")
            // Failure is checked before SessionStopped, so a payload with both an error and reason
            // SessionStopped becomes a Failure.
            if (error != null || status == "Failed") {
                MltAsrEvent.Failure(OVERSEAS_ASR_FAILURE_CODE, error ?: "")
            } else if (obj.strictText("reason") == "SessionStopped") {
                MltAsrEvent.SessionStopped
            } else if (obj.hasNonString("text")) {
                null
            } else when (obj.strictText("reason")) {
                "RecognizingSpeech" -> obj.strictText("text")?.let(MltAsrEvent::Partial)
                "RecognizedSpeech" -> obj.strictText("text")?.let(MltAsrEvent::SentenceFinal)
                "NoMatch" -> MltAsrEvent.NoMatch
                else -> null
            }
        }.getOrNull()
    }
}
