/*
 * Converts a raw long-file ASR JSON result holding a "phrases" array into original texts plus one
 * speaker-result packet. Failures are reported as ParseResult.Failure instead of being thrown.
 * parse walks the phrases once. parseSpeakerId and parseLong accept both numbers and strings.
 */
package com.pritezo.aikit.eyeear.internal

import com.pritezo.aikit.exception.AiOperationException
import com.pritezo.aikit.model.AiAsrResult
import org.json.JSONArray
import org.json.JSONObject

internal object EyeEarLongFileAsrParser {

    sealed class ParseResult {
        data class Success(
            val originalTexts: List<AiAsrResult.OriginalText>,
            val speakerResult: AiAsrResult.SpeakerResult,
        ) : ParseResult()

        data class Failure(val error: AiOperationException) : ParseResult()
    }

    fun parse(raw: String): ParseResult {
        if (raw.isBlank()) return fail()
        return runCatching {
            // A missing or non-array phrases field fails, with the return leaving parse from
            // inside runCatching. JSON syntax errors are caught and wrapped with their cause.
            val phrases = JSONObject(raw).opt("phrases") as? JSONArray ?: return fail()
            val originals = mutableListOf<AiAsrResult.OriginalText>()
            val speakerEntries = JSONArray()
            for (index in 0 until phrases.length()) {
                val phrase = phrases.optJSONObject(index) ?: continue
                // Phrases without text are skipped but keep their array position as the index, so
                // indices can have gaps.
                val text = phrase.optString("text").takeIf { it.isNotBlank() } ?: continue
                originals += AiAsrResult.OriginalText(index, text, true)
                // A phrase without a usable speaker still counts in originalTexts but gets no
                // speaker entry.
                val speakerId = parseSpeakerId(phrase.opt("speaker")) ?: continue
                val entry = JSONObject()
                    .put("definiteIndex", index)
                    .put("speakerId", speakerId)
                    .put("text", text)
                val start = parseLong(phrase.opt("offsetMilliseconds"))
                val duration = parseLong(phrase.opt("durationMilliseconds"))
                start?.let { entry.put("startTime", it) }
                // For example, offset 1200 with duration 800 gives startTime 1200 and endTime
                // 2000. Without a duration, only startTime is set.
                if (start != null && duration != null) entry.put("endTime", start + duration)
                speakerEntries.put(entry)
            }
            // All speakers go into a single packet marked last, with sequence 0.
            ParseResult.Success(
                originalTexts = originals,
                speakerResult = AiAsrResult.SpeakerResult(
                    JSONObject()
                        .put("speakerResult", speakerEntries)
                        .put("isLastPackage", true)
                        .put("sequence", 0)
                        .toString()
                )
            )
        }.getOrElse { error -> ParseResult.Failure(AiOperationException(PARSE_ERROR_MESSAGE, error)) }
    }

    private fun parseSpeakerId(value: Any?): String? = when (value) {
        null, JSONObject.NULL -> null
        is String -> value.trim().takeIf { it.isNotEmpty() }
        is Byte, is Short, is Int, is Long -> (value as Number).toLong().toString()
        is Number -> value.toString()
        else -> null
    }

    private fun parseLong(value: Any?): Long? = when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull()
        else -> null
    }

    private fun fail(cause: Throwable? = null) =
        ParseResult.Failure(AiOperationException(PARSE_ERROR_MESSAGE, cause))

    private const val PARSE_ERROR_MESSAGE = "长音频转写结果解析失败"
}
