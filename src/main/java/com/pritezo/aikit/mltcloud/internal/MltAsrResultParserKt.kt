/*
 * Holds the strict JSON accessors and overseas failure helpers used by the result parser.
 */
package com.pritezo.aikit.mltcloud.internal

import org.json.JSONObject

/** 海外失败没有数字错误码，统一使用该值。 */
internal const val OVERSEAS_ASR_FAILURE_CODE: Int = -1

/** 无结果类错误视为会话结束。 */
internal fun isOverseasAsrSessionEnd(error: String): Boolean =
    error == "ASR_NO_RESULT" || error == "ASR_AUDIO_EMPTY" || error == "ASR_FINISH_TIMEOUT"

/**
 * Whitespace-only strings count as missing, the same as absent or non-string values.
 */
internal fun JSONObject.strictText(name: String): String? =
    (opt(name) as? String)?.takeIf { it.isNotBlank() }

internal fun JSONObject.hasNonString(name: String): Boolean =
    has(name) && opt(name) !is String

internal fun JSONObject.strictErrorCode(): Int? {
    // An absent err_no means success. A numeric string such as "12" is parsed, a Number is
    // narrowed with toInt, and anything else gives null.
    if (!has("err_no")) return 0
    return when (val value = opt("err_no")) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }
}
