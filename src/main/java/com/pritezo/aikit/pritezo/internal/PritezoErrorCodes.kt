/*
 * Turns server failure signals into integer business codes: WebSocket error-frame strings, close
 * codes, handshake HTTP statuses, and HTTP error statuses paired with an error string. Every
 * mapper is a pure lookup with no shared state. The string mappers return Int.MIN_VALUE for an
 * unknown code. Close and handshake mapping fall back to -1001 instead. Values are grouped by
 * range: -21xx for the ERR_WS constants, -22xx for ERR_HTTP, -23xx for translate and -24xx for
 * transcribe.
 */
package com.pritezo.aikit.pritezo.internal

// 业务错误码常量。
const val ERR_WS_GOING_AWAY: Int = -2101
const val ERR_WS_POLICY_VIOLATION: Int = -2102
const val ERR_WS_INTERNAL_ERROR: Int = -2103
const val ERR_WS_SERVICE_RESTART: Int = -2104
const val ERR_WS_SERVICE_UNAVAILABLE: Int = -2105
const val ERR_WS_HANDSHAKE_REJECTED: Int = -2106
const val ERR_WS_LOCALE_MISMATCH: Int = -2107
const val ERR_HTTP_DIALOG_UNAVAILABLE: Int = -2201
const val ERR_HTTP_SERVICE_UNAVAILABLE: Int = -2202
const val ERR_HTTP_BAD_REQUEST: Int = -2203
const val ERR_HTTP_PROVIDER_FAILED: Int = -2204
const val ERR_HTTP_INCOMPLETE: Int = -2205
const val ERR_HTTP_TEXT_TOO_LARGE: Int = -2206
/**
 * Follows -2417, the last transcribe value in RECORD_TRANSLATE_ERROR_CODES, so new table entries
 * must not reuse it.
 */
const val ERR_RECORD_FINISH_TIMEOUT: Int = -2418

/** WebSocket error 帧 code → 业务错误码。 */
val PROTOCOL_ERROR_CODES: Map<String, Int> = mapOf(
    "auth.device_not_authorized" to -1002,
    "protocol.invalid_json" to -2001,
    "protocol.invalid_frame" to -2002,
    "session.start_timeout" to -2003,
    "client.full_duplex_unsupported" to -2004,
    "route.unavailable" to -2005,
    "capacity.session_limit" to -2006,
    "capacity.buffer_limit" to -2007,
    "response.busy" to -2008,
    "response.not_cancellable" to -2009,
    "response.candidate_unavailable" to -2010,
    "provider.unavailable" to -2011,
    "session.draining" to -2012,
)

/** 协议通用 code → 业务错误码，未知返回 Int.MIN_VALUE。 */
fun mapProtocolErrorCode(code: String?): Int = PROTOCOL_ERROR_CODES[code] ?: Int.MIN_VALUE

/**
 * translate/transcribe 专属 error code。统一入口 [mapRecordTranslateErrorCode]
 * 先查协议通用码 [PROTOCOL_ERROR_CODES]，再查本表；未收录的返回 Int.MIN_VALUE。
 */
val RECORD_TRANSLATE_ERROR_CODES: Map<String, Int> = mapOf(
    "translate.invalid_options" to -2301,
    "translate.scene_unsupported" to -2302,
    "translate.locale_unsupported" to -2303,
    "translate.direction_unsupported" to -2304,
    "translate.vad_required" to -2305,
    "translate.route_unavailable" to -2306,
    "translate.voice_unavailable" to -2307,
    "translate.prompt_unavailable" to -2308,
    "translate.capacity" to -2309,
    "translate.vad_unavailable" to -2310,
    "translate.invalid_control" to -2311,
    "translate.asr_failed" to -2312,
    "translate.mt_failed" to -2313,
    "translate.tts_failed" to -2314,
    "translate.transport_failed" to -2315,
    "transcribe.disabled" to -2401,
    "transcribe.route_unavailable" to -2402,
    "transcribe.locale_unsupported" to -2403,
    "transcribe.diarization_unavailable" to -2404,
    "transcribe.operation_id_required" to -2405,
    "transcribe.invalid_audio_format" to -2406,
    "transcribe.duration_limit" to -2407,
    "transcribe.capacity" to -2408,
    "transcribe.usage_unavailable" to -2409,
    "timeout" to -2411,
    "capacity" to -2412,
    "asr_failed" to -2413,
    "transport_lost" to -2414,
    "invalid_request" to -2415,
    "diarization_failed" to -2416,
    "client_cancelled" to -2417,
)

/** Record+translate 的 error 帧 code → 业务错误码：先查协议通用码，再查专属表，未知 → Int.MIN_VALUE。 */
fun mapRecordTranslateErrorCode(code: String?): Int =
    PROTOCOL_ERROR_CODES[code] ?: RECORD_TRANSLATE_ERROR_CODES[code] ?: Int.MIN_VALUE

/** WebSocket close code → 业务错误码。1000 返回 null（正常关闭，非错误），未知 → -1001。 */
fun mapCloseCode(code: Int): Int? = when (code) {
    1000 -> null
    // Only these four RFC 6455 codes get dedicated values. Any other close code, such as 1006,
    // becomes -1001, which is also what mapHandshakeFailure returns when there is no HTTP status.
    1001 -> ERR_WS_GOING_AWAY
    1008 -> ERR_WS_POLICY_VIOLATION
    1011 -> ERR_WS_INTERNAL_ERROR
    1012 -> ERR_WS_SERVICE_RESTART
    else -> -1001
}

/**
 * 握手失败 → 对外错误码：无 HTTP 状态 → -1001；HTTP 401/403 → -1002；
 * 5xx → -2105；其余 → -2106 ERR_WS_HANDSHAKE_REJECTED。
 */
fun mapHandshakeFailure(httpStatus: Int?): Int = when {
    httpStatus == null -> -1001
    // Here 403 gives -1002 like 401, whereas mapHttpError sends 403 to
    // ERR_HTTP_DIALOG_UNAVAILABLE.
    httpStatus == 401 || httpStatus == 403 -> -1002
    // Example: 503 gives -2105, while 404 or a 302 redirect reaches the else branch and gives
    // -2106.
    httpStatus in 500..599 -> ERR_WS_SERVICE_UNAVAILABLE
    else -> ERR_WS_HANDSHAKE_REJECTED
}

/**
 * HTTP 错误状态 → 业务错误码。
 * `422 empty_text` → 返回 1000（成功无音频）。
 */
fun mapHttpError(status: Int, errorCode: String?): Int = when {
    status == 401 -> -1002
    status == 403 -> ERR_HTTP_DIALOG_UNAVAILABLE
    status == 413 -> ERR_HTTP_TEXT_TOO_LARGE
    // Must be checked before the 4xx range: 422 with empty_text returns the non-negative 1000,
    // while 422 with any other errorCode falls through to ERR_HTTP_BAD_REQUEST.
    status == 422 && errorCode == "empty_text" -> 1000
    // Must precede the 5xx range, or 502 would become ERR_HTTP_SERVICE_UNAVAILABLE.
    status == 502 -> ERR_HTTP_PROVIDER_FAILED
    status in 500..599 -> ERR_HTTP_SERVICE_UNAVAILABLE
    // Any remaining 4xx, such as 404 or 429, lands here. Statuses outside 400..599, such as 200,
    // get Int.MIN_VALUE.
    status in 400..499 -> ERR_HTTP_BAD_REQUEST
    else -> Int.MIN_VALUE
}
