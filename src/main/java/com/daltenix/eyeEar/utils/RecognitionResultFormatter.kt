/*
 * Turns the speech SDK's translation results into single log lines, with one overload for
 * recognition results and one for synthesized audio.
 */
package com.daltenix.eyeEar.utils

import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionResult
import com.microsoft.cognitiveservices.speech.translation.TranslationSynthesisResult

/** One log line for a result of the speech SDK. */
object RecognitionResultFormatter {
    fun format(result: TranslationRecognitionResult): String =
        "reason=${result.reason}, resultId=${result.resultId}, text=${result.text}, translations=${result.translations}"

    /**
     * A result without audio logs 0 bytes rather than failing on null.
     */
    fun format(result: TranslationSynthesisResult): String =
        "reason=${result.reason}, audio=${result.audio?.size ?: 0} bytes"
}
