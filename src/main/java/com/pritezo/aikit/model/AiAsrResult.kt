/*
 * Models each kind of speech-recognition output as one subtype of a sealed class, so a consumer
 * can match every case in a when expression.
 */
package com.pritezo.aikit.model

sealed class AiAsrResult {
    data class OriginalText(val index: Int, val text: String, val isComplete: Boolean) : AiAsrResult()
    data class TranslateText(val index: Int, val text: String, val isComplete: Boolean) : AiAsrResult()
    data class OriginalFile(val filePath: String) : AiAsrResult()
    class SpeakerResult(val json: String) : AiAsrResult()
    /**
     * base64 and bytes read straight through to the wrapped AiTtsResult.
     */
    data class TranslateTts(private val result: AiTtsResult, val isComplete: Boolean) : AiAsrResult() {
        val base64: String get() = result.base64
        val bytes: ByteArray get() = result.bytes
    }
}
