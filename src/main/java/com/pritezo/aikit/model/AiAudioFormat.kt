package com.pritezo.aikit.model

sealed class AiAudioFormat(val isOpus: Boolean = false, val opusFrameSize: Int = 0) {
    object PCM : AiAudioFormat()
    class OPUS(frameSize: Int) : AiAudioFormat(true, frameSize) {
        init {
            // OPUS needs a positive frame size; zero or negative throws.
            if (frameSize <= 0) throw IllegalArgumentException()
        }
    }
}
