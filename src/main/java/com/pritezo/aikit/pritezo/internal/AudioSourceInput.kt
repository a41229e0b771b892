package com.pritezo.aikit.pritezo.internal

import com.pritezo.aikit.audio.AiAudioSource

/**
 * [RecordAudioInput] that delegates to the [AiAudioSource] supplied at construction.
 */
internal class AudioSourceInput(private val source: AiAudioSource) : RecordAudioInput {
    /**
     * Arguments pass through unchanged, so saving, the file path and callback timing are decided
     * by the source.
     */
    override fun start(saveFile: Boolean, filePath: String?, handler: AiAudioSource.SourceHandler) {
        source.start(saveFile, filePath, handler)
    }

    override fun stop() {
        source.stop()
    }
}
