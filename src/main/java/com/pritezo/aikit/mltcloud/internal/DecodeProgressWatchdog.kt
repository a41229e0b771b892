/*
 * Detects stalled decoding by comparing the time since the last markProgress call with a positive
 * timeout, using an injectable clock.
 */
package com.pritezo.aikit.mltcloud.internal

/**
 * 解码在 [timeoutNanos] 内没有任何进度时判定为超时。
 */
internal class DecodeProgressWatchdog(
    private val timeoutNanos: Long,
    private val nowNanos: () -> Long = System::nanoTime
) {

    /**
     * Set at construction, so the timeout already runs before any progress.
     */
    private var lastProgressNanos = nowNanos()

    init {
        require(timeoutNanos > 0) { "超时时间必须大于零" }
    }

    /** 记录一次解码进度。 */
    fun markProgress() {
        lastProgressNanos = nowNanos()
    }

    /**
     * @return 距最近一次解码进度超过超时时返回 `true`
     */
    fun hasTimedOut(): Boolean = nowNanos() - lastProgressNanos > timeoutNanos
}
