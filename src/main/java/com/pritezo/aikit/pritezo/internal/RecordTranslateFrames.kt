/*
 * Builds the JSON control frames for translate and transcribe WebSocket sessions and finds the PCM
 * payload inside an audio file. Both start frames use type session.start, but they differ in
 * protocol_version and in which nested object carries the options. locatePcm needs only the
 * leading header bytes plus the total file length. It returns an even byte count, so the range
 * holds whole 16-bit samples, matching the pcm_s16le format declared in the transcribe frame.
 */
package com.pritezo.aikit.pritezo.internal

import com.pritezo.aikit.exception.AiOperationException
import org.json.JSONObject

/** translate.start 帧。翻译任务使用 protocol_version=1。 */
internal fun buildTranslateStart(
    mac: String,
    scene: String,
    sourceLocale: String,
    targetLocale: String,
    ttsEnabled: Boolean,
    voice: String?,
): JSONObject {
    // 原样透传 scene，不做 trim/默认化。
    val translate = JSONObject()
        .put("scene", scene)
        .put("source_locale", sourceLocale)
        .put("target_locale", targetLocale)
        .put("tts_enabled", ttsEnabled)
    // The voice key is added only when voice is non-null and non-blank, so null or whitespace-only
    // input leaves the key absent.
    if (voice?.isBlank() == false) translate.put("voice", voice)
    return JSONObject()
        .put("type", "session.start")
        .put("protocol_version", 1)
        .put("mac", mac)
        .put("mode", "translate")
        .put("locale", sourceLocale)   // 取源语言。
        .put("vad_enabled", true)
        .put("multi_mode", false)
        .put("client_capabilities", JSONObject().put("aec", true).put("playback_flush", true))
        .put("translate", translate)
}

/** transcribe.start 帧，使用 protocol_version=2。 */
internal fun buildTranscribeStart(
    mac: String,
    operationId: String,
    source: String,
    locale: String,
    diarization: Boolean,
    durationMs: Long?,
): JSONObject {
    // duration_ms is always present: an unknown duration is sent as JSON.NULL, because
    // JSONObject.put with a Kotlin null would drop the key.
    val transcribe = JSONObject()
        .put("source", source)
        .put("locale", locale)
        .put("diarization", diarization)
        .put(
            "audio",
            JSONObject().put("encoding", "pcm_s16le").put("sample_rate_hz", 16000).put("channels", 1),
        )
        .put("duration_ms", durationMs ?: JSONObject.NULL)
    return JSONObject()
        .put("type", "session.start")
        .put("protocol_version", 2)
        .put("mode", "transcribe")
        .put("mac", mac)
        .put("operation_id", operationId)
        .put("transcribe", transcribe)
}

internal fun buildControlStop(): JSONObject = JSONObject().put("type", "control.stop")

internal fun buildTranscriptCancel(operationId: String): JSONObject =
    JSONObject().put("type", "transcript.cancel").put("operation_id", operationId)

/**
 * Builds an unsigned little-endian 32-bit value. Masking with 0xFF stops sign extension, so four
 * 0xFF bytes give 4294967295, not -1. The caller must keep offset + 3 in bounds.
 */
private fun le32(bytes: ByteArray, offset: Int): Long =
    ((bytes[offset].toLong() and 0xFF) or
        ((bytes[offset + 1].toLong() and 0xFF) shl 8) or
        ((bytes[offset + 2].toLong() and 0xFF) shl 16) or
        ((bytes[offset + 3].toLong() and 0xFF) shl 24))

/**
 * The length check runs first, so a short array yields false instead of throwing.
 */
private fun tag(bytes: ByteArray, offset: Int, tag: String): Boolean =
    offset + 4 <= bytes.size &&
        String(bytes, offset, 4, Charsets.US_ASCII) == tag

/**
 * 从 WAV 头字节中定位 data 块。
 *
 * 非 RIFF/WAVE 文件按整文件 raw pcm 处理（size 向下取偶）。
 * 损坏头部只读 data chunk size 与实际文件剩余字节的较小值，绝不超出文件尾。
 */
internal fun locatePcm(header: ByteArray, fileLength: Long): PcmRange {
    if (header.size < 12 || !tag(header, 0, "RIFF") || !tag(header, 8, "WAVE")) {
        // Example: a 1001-byte non-WAV file yields PcmRange(0, 1000).
        return PcmRange(0L, fileLength - fileLength % 2)
    }
    var offset = 12
    // The whole 8-byte chunk header must fit inside header, so a data chunk that starts beyond the
    // supplied bytes is not found.
    while (offset + 8 <= header.size) {
        val chunkSize = le32(header, offset + 4)
        if (tag(header, offset, "data")) {
            val dataStart = (offset + 8).toLong()
            val remaining = (fileLength - dataStart).coerceAtLeast(0L)
            // A size of 0, or one past the file end, is replaced by the bytes left. Example:
            // dataStart 44, fileLength 1045 and chunkSize 0 give remaining 1001, which rounds down
            // to 1000.
            val size = if (chunkSize in 1..remaining) chunkSize else remaining
            return PcmRange(dataStart, size / 2 * 2)
        }
        // 非 data 块：chunk size 超过头部长度即终止查找，否则跳过该块（含奇数填充字节）。
        if (chunkSize > header.size) break
        // An odd-sized chunk carries one pad byte, so chunkSize 5 advances offset by 14.
        offset += 8 + chunkSize.toInt() + (chunkSize % 2).toInt()
    }
    // Reached when the header runs out, or a chunk is larger than it, before any data chunk
    // appears.
    throw AiOperationException("wav data chunk not found", code = ERR_HTTP_BAD_REQUEST)
}
