package com.pritezo.aikit.audio

import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Frame-level noise gate: opens when a frame reaches [openThresholdDbfs] and closes after
 * [hangoverFrames] consecutive frames below `openThresholdDbfs - [HYSTERESIS_DB]`. Frames are
 * zeroed in place while the gate is closed, so the PCM byte length never changes.
 */
class AudioEnergyGate(
    openThresholdDbfs: Float,
    private val hangoverFrames: Int = HANGOVER_FRAMES_DEFAULT,
) {

    private val openThresholdDbfs = openThresholdDbfs
    /**
     * For example, opening at -40 dBFS closes only below -48, so levels near the threshold do not
     * flap.
     */
    private val closeThresholdDbfs = openThresholdDbfs - HYSTERESIS_DB

    private var open = false
    private var hangCount = 0

    /**
     * Mutates and returns the same array. Gate state carries across calls, so one stream's chunks
     * must pass through one instance in order.
     */
    fun process(pcm: ByteArray): ByteArray {
        var offset = 0
        while (offset < pcm.size) {
            // 640 bytes is 320 16-bit samples. The last frame of a chunk may be shorter.
            val len = minOf(FRAME_BYTES, pcm.size - offset)
            val dbfs = frameDbfs(pcm, offset, len)

            if (open) {
                if (dbfs < closeThresholdDbfs) {
                    hangCount++
                    if (hangCount >= hangoverFrames) {
                        open = false
                        hangCount = 0
                    }
                } else {
                    hangCount = 0
                }
            } else if (dbfs >= openThresholdDbfs) {
                open = true
                hangCount = 0
            }

            // The frame that opens the gate is kept, because the decision uses that same frame.
            if (!open) {
                pcm.fill(0, offset, offset + len)
            }
            offset += len
        }
        return pcm
    }

    /**
     * Level of 16-bit little-endian PCM: 20*log10 of the RMS relative to full scale (32768),
     * floored at [SILENCE_FLOOR_DBFS].
     */
    private fun frameDbfs(pcm: ByteArray, offset: Int, len: Int): Float {
        val samples = len / 2
        // A 1-byte tail holds no full sample and counts as silence.
        if (samples == 0) return SILENCE_FLOOR_DBFS

        var power = 0.0
        for (i in 0 until samples) {
            val pos = offset + i * 2
            val lo = pcm[pos].toInt() and 0xFF
            val hi = pcm[pos + 1].toInt() // sign carried by byte 1
            val sample = ((hi shl 8) or lo).toDouble()
            power += sample * sample
        }

        val rms = sqrt(power / samples)
        if (rms < 1e-9) return SILENCE_FLOOR_DBFS
        // For example, an RMS of 327.68 gives 20*log10(0.01) = -40 dBFS.
        return (20.0 * log10(rms / 32768.0)).toFloat().coerceAtLeast(SILENCE_FLOOR_DBFS)
    }

    companion object {
        private const val FRAME_BYTES = 640

        private const val HANGOVER_FRAMES_DEFAULT = 25

        private const val HYSTERESIS_DB = 8f
        private const val SILENCE_FLOOR_DBFS = -120f
    }
}
