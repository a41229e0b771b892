/*
 * Turns one raw ASR JSON string into a ParseResult chosen by its "reason" field. Partial text
 * keeps the given index, while final text returns index + 1 as nextIndex, the index to pass with
 * the next message. Blank input and parse errors are returned as Failure rather than thrown.
 */
package com.pritezo.aikit.eyeear.internal

import com.pritezo.aikit.exception.AiOperationException
import com.pritezo.aikit.model.AiAsrResult
import org.json.JSONObject

internal object EyeEarAsrParser {

    const val EMPTY_RESULT_MESSAGE = "ASR result empty"

    fun parse(raw: String?, index: Int): ParseResult {
        if (raw.isNullOrBlank()) {
            return ParseResult.Failure(AiOperationException(EMPTY_RESULT_MESSAGE))
        }
        return try {
            val json = JSONObject(raw)
            // optString gives an empty string when "text" is missing, so an event without text
            // still yields a result.
            val text = json.optString("text")
            // Any other reason, or none at all, is Ignored rather than treated as a failure.
            when (json.optString("reason")) {
                "RecognizingSpeech" -> ParseResult.OriginalText(
                    result = AiAsrResult.OriginalText(
                        index,
                        text,
                        false,
                    ),
                    nextIndex = index,
                )

                "RecognizedSpeech" -> ParseResult.OriginalText(
                    result = AiAsrResult.OriginalText(
                        index,
                        text,
                        true,
                    ),
                    nextIndex = index + 1,
                )

                "SessionStopped" -> ParseResult.SessionStopped
                else -> ParseResult.Ignored
            }
        } catch (error: Exception) {
            // Falls back to the empty-result message when the exception has no usable message.
            ParseResult.Failure(
                AiOperationException(
                    error.message?.takeIf { it.isNotBlank() } ?: EMPTY_RESULT_MESSAGE,
                    error,
                ),
            )
        }
    }

    sealed class ParseResult {
        data class OriginalText(
            val result: AiAsrResult.OriginalText,
            val nextIndex: Int,
        ) : ParseResult()

        object SessionStopped : ParseResult()

        object Ignored : ParseResult()

        data class Failure(val error: AiOperationException) : ParseResult()
    }
}
