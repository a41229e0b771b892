package com.pritezo.aikit.pritezo

/**
 * A language supported by Pritezo AI.
 *
 * ASR modes:
 * - `sentence_transcript`
 * - `streaming_transcript`
 */
public data class PritezoAiLanguage(
    val locale: String,
    val name: String,
    val nativeName: String,
    val asrMode: String,
) {
    /**
     * asrMode is an unchecked String, and these name the two documented modes.
     */
    public companion object {
        public const val ASR_MODE_SENTENCE: String = "sentence_transcript"
        public const val ASR_MODE_STREAMING: String = "streaming_transcript"
    }
}
