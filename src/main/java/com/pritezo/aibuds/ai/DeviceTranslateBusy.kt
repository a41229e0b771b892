package com.pritezo.aibuds.ai

/**
 * 手机端真翻（=device）占用互斥策略。
 */
object DeviceTranslateBusy {

    /**
     * 开启 device 真翻时是否抢占 App 侧麦。
     * true = 可抢占；
     * false = 与 app 侧互斥直拒。
     */
    const val shouldPreemptAppAudio: Boolean = true

    /**
     * file ASR 是否可被手机策略通话抢占。默认 false。
     */
    const val shouldPreemptFileAsr: Boolean = false

    /**
     * 返回阻止原因码，null=可用。
     * 优先级 file_asr > ask > dial。
     */
    fun rejectOccupant(askRunning: Boolean, dialRunning: Boolean, fileAsrRunning: Boolean = false): String? = when {
        // Order sets priority: file ASR is reported even when ask or dial also run.
        fileAsrRunning -> "file_asr"
        // Ask outranks dial when both run.
        askRunning -> "ask"
        dialRunning -> "dial"
        else -> null
    }
}
