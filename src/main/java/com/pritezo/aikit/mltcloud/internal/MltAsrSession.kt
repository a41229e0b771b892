/*
 * Pairs an MltAsrEngine with one generation value and passes that generation on every forwarded
 * call, so each holder acts only on its own generation.
 */
package com.pritezo.aikit.mltcloud.internal

/** 绑定某一 generation 的流式 ASR 句柄；各操作转交 [MltAsrEngine]。 */
internal class MltAsrSession(
    private val engine: MltAsrEngine,
    private val generation: Long
) {
    fun stop() = engine.stop(generation)

    fun write(bytes: ByteArray, finish: Boolean): Boolean = engine.write(generation, bytes, finish)

    fun markSourceStopped(): Long = engine.markSourceStopped(generation)

    fun enqueueControl(action: () -> Unit): Boolean = engine.enqueueControl(generation, action)

    fun restartDomestic(): Boolean = engine.restartDomestic(generation)
}
