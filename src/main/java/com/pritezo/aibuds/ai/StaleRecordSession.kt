package com.pritezo.aibuds.ai

/**
 * 外部录音 session 的异常恢复判定：录音标记仍在跑却没有活跃的音频源时需要恢复。
 */
object StaleRecordSession {

    /**
     * @param recordRunning 外部录音流水线标记是否在跑
     * @param hasAudioSource 是否存在活跃的 AiAudioSource
     * @param fileAsrRunning 文件转写是否在跑，默认 false
     */
    fun shouldResolve(
        recordRunning: Boolean,
        hasAudioSource: Boolean,
        fileAsrRunning: Boolean = false,
    ): Boolean =
        recordRunning && !hasAudioSource && !fileAsrRunning
}
