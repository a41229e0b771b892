/*
 * Holds a bounded queue of copied audio chunks, oldest first, and later hands them out in arrival
 * order. offer appends each chunk and then trims from the head: Opus chunks by count, other codecs
 * by an estimated duration kept in totalMs. drainTo and flushAll empty the queue and reset that
 * total, so the newest audio is always what survives trimming.
 */
package com.pellanex.sdk.business

import kotlin.collections.ArrayDeque
import kotlin.math.max

internal class PreVadCacheBuffer(initialCapacity: Int = LEGACY_MAX_FRAMES_FOR_OPUS) {

    data class AudioMeta(
        val format: String,
        val codec: String,
        val opusInputPackageSize: Int,
        val opusOutputPackageSize: Int,
    )

    private val chunks = ArrayDeque<ByteArray>(max(1, initialCapacity))

    private var totalMs: Int = 0
    private var lastMeta: AudioMeta = AudioMeta(
        format = "raw",
        codec = "raw",
        opusInputPackageSize = 0,
        opusOutputPackageSize = 0,
    )

    fun clear() {
        chunks.clear()
        totalMs = 0
    }

    fun offer(data: ByteArray, meta: AudioMeta, targetMs: Int) {
        lastMeta = meta
        // Copied so that later reuse of the caller's array cannot change buffered audio.
        chunks.addLast(data.copyOf())
        if (meta.codec.equals("opus", ignoreCase = true)) {
            // Opus chunks are capped by frame count; duration is not tracked.
            trimByFrames(LEGACY_MAX_FRAMES_FOR_OPUS)
            totalMs = 0
            return
        }

        val maxMs = max(1, targetMs)
        // Example: a 640-byte chunk adds 20 ms, so with targetMs 100 a sixth such chunk makes 120
        // and the oldest is dropped.
        totalMs += estimateChunkMs(data.size, lastMeta)
        trimByMs(maxMs)
    }

    fun drainTo(consumer: (ByteArray) -> Unit) {
        while (chunks.isNotEmpty()) {
            consumer(chunks.removeFirst())
        }
        totalMs = 0
    }

    fun flushAll(): List<ByteArray> = ArrayList<ByteArray>().also { out -> drainTo { out.add(it) } }

    fun isNotEmpty() = chunks.isNotEmpty()
    fun approxTotalMs() = totalMs
    fun size() = chunks.size

    private fun estimateChunkMs(byteLen: Int, meta: AudioMeta): Int {
        // Non-empty chunks under 32 bytes still count as 1 ms.
        if (byteLen <= 0) return 0
        // Conservative default: s16le mono @16kHz (32 bytes per ms)
        return max(1, byteLen / 32)
    }

    private fun trimByFrames(maxFrames: Int) {
        val cap = max(1, maxFrames)
        while (chunks.size > cap) {
            chunks.removeFirst()
        }
    }

    private fun trimByMs(maxMs: Int) {
        val cap = max(1, maxMs)
        while (totalMs > cap && chunks.isNotEmpty()) {
            val removed = chunks.removeFirst()
            // Subtracts the same byte-based estimate that was added when the chunk arrived.
            totalMs -= estimateChunkMs(removed.size, lastMeta)
        }
        if (totalMs < 0) totalMs = 0
    }

    companion object {
        private const val LEGACY_MAX_FRAMES_FOR_OPUS: Int = 24
    }
}
