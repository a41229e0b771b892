package com.pritezo.aikit.model

sealed class AiAudioFormat(val isOpus: Boolean = false, val opusFrameSize: Int = 0) {
    object PCM : AiAudioFormat()
    class OPUS(packetSize: Int) : AiAudioFormat(true, packetSize) {
        init {
            // OPUS needs a positive packet size; zero or negative throws.
            if (packetSize <= 0) throw IllegalArgumentException()
        }
    }
}
