package com.github.rennelio.audiokit

import de.sciss.jump3r.lowlevel.LameEncoder
import javax.sound.sampled.AudioFormat

/**
 * Encodes 16-bit PCM into MP3 frames with the jump3r LAME encoder.
 */
class Mp3Encoder private constructor(private val numChannels: Int, private val encoder: LameEncoder) {

    /**
     * [pcm] holds [samples] samples per channel, interleaved L,R,L,R. Returns the MP3 bytes
     * written into [mp3Buffer].
     */
    fun encodeBufferInterleaved(pcm: ShortArray, samples: Int, mp3Buffer: ByteArray): Int {
        return encodeBytes(toBytes(pcm, samples * numChannels), mp3Buffer)
    }

    /**
     * [left] and [right] hold [samples] samples each; a mono encoder takes [left] alone.
     * Returns the MP3 bytes written into [mp3Buffer].
     */
    fun encode(left: ShortArray, right: ShortArray, samples: Int, mp3Buffer: ByteArray): Int {
        if (numChannels == 1) {
            return encodeBytes(toBytes(left, samples), mp3Buffer)
        }
        val pcm = ShortArray(samples * 2)
        for (i in 0 until samples) {
            pcm[2 * i] = left[i]
            pcm[2 * i + 1] = right[i]
        }
        return encodeBytes(toBytes(pcm, pcm.size), mp3Buffer)
    }

    fun close() {
        encoder.close()
    }

    private fun encodeBytes(pcm: ByteArray, mp3Buffer: ByteArray): Int {
        return encoder.encodeBuffer(pcm, 0, pcm.size, mp3Buffer)
    }

    private fun toBytes(samples: ShortArray, count: Int): ByteArray {
        val bytes = ByteArray(count * 2)
        for (i in 0 until count) {
            val s = samples[i].toInt()
            bytes[2 * i] = s.toByte()
            bytes[2 * i + 1] = (s shr 8).toByte()
        }
        return bytes
    }

    companion object {
        fun create(sampleRate: Int, numChannels: Int): Mp3Encoder {
            val format = AudioFormat(sampleRate.toFloat(), 16, numChannels, true, false)
            val encoder = LameEncoder(
                format,
                LameEncoder.BITRATE_AUTO,
                if (numChannels == 1) LameEncoder.CHANNEL_MODE_MONO else LameEncoder.CHANNEL_MODE_AUTO,
                LameEncoder.QUALITY_MIDDLE,
                false
            )
            return Mp3Encoder(numChannels, encoder)
        }
    }
}
