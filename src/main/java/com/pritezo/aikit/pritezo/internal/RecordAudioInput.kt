package com.pritezo.aikit.pritezo.internal

import com.pritezo.aikit.audio.AiAudioSource

/**
 * Audio input that streams captured PCM to an [AiAudioSource.SourceHandler].
 */
internal interface RecordAudioInput {
    /** Start streaming captured PCM to [handler]. */
    fun start(saveFile: Boolean, filePath: String?, handler: AiAudioSource.SourceHandler)
    /**
     * Ends the streaming begun by start.
     */
    fun stop()
}
