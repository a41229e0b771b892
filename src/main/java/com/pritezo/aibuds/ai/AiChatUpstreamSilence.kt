/*
 * Builds upstream silence buffers of a requested size. Non-Opus formats get zeros. Opus formats
 * get one encoded silent packet repeated, encoded once and cached for the process.
 */
package com.pritezo.aibuds.ai

import com.pritezo.aikit.model.AiAudioFormat
import com.pritezo.opus.tool.OpusUtils
import timber.log.Timber

/** Encodes Opus silence when needed. */
internal object AiChatUpstreamSilence {

    /**
     * Cached after the first attempt, including a failed one, which is stored as an empty array.
     */
    @Volatile
    private var opusPacket: ByteArray? = null
    private val lock = Any()

    fun silenceFor(format: AiAudioFormat, size: Int): ByteArray? {
        // Zero-filled buffer of exactly size bytes.
        if (!format.isOpus) return ByteArray(size)
        val packet = opusPacketOrNull(format.opusFrameSize) ?: return null
        return repeatPacket(packet, size)
    }

    internal fun repeatPacket(packet: ByteArray, size: Int): ByteArray {
        // Length rounds down to whole packets. Example: a 40-byte packet and size 100 give 80
        // bytes, and a size below 40 gives an empty array.
        val output = ByteArray(packet.size * (size / packet.size))
        for (offset in output.indices step packet.size) {
            System.arraycopy(packet, 0, output, offset, packet.size)
        }
        return output
    }

    private fun opusPacketOrNull(frameSize: Int): ByteArray? {
        // Double-checked lock, so only one thread encodes.
        val packet = opusPacket ?: synchronized(lock) {
            opusPacket ?: encodeSilence(frameSize).also { opusPacket = it }
        }
        // The cache holds the size encoded by the first caller. A later call with a different
        // frameSize, or after a failed encode, gets null.
        return packet.takeIf { it.size == frameSize }
    }

    private fun encodeSilence(frameSize: Int): ByteArray {
        val util = OpusUtils.getInstance()
        val encoder = util.createEncoder(SAMPLE_RATE, CHANNELS, COMPLEXITY)
        if (encoder == 0L) {
            Timber.tag("AIChatStartup").w("stage=upstream_silence result=encoder_unavailable")
            return ByteArray(0)
        }
        try {
            // Bitrate is chosen so one 20 ms frame is frameSize bytes. Example: frameSize 40 gives
            // 16000 bps, which is 320 bits, or 40 bytes, per frame.
            util.encoderSetCtl(encoder, ENCODER_CTL_BITRATE, frameSize * 8_000 / FRAME_DURATION_MS)
            util.encoderSetCtl(encoder, ENCODER_CTL_BANDWIDTH, BANDWIDTH_WIDEBAND)
            util.encoderSetCtl(encoder, ENCODER_CTL_MAX_BANDWIDTH, BANDWIDTH_WIDEBAND)
            util.encoderSetCtl(encoder, ENCODER_CTL_SIGNAL, SIGNAL_VOICE)
            util.encoderSetCtl(encoder, OPUS_SET_VBR_REQUEST, VBR_DISABLED)
            // 16000 × 20 / 1000 = 320 zero samples, one mono frame.
            val pcmSilence = ShortArray(SAMPLE_RATE * FRAME_DURATION_MS / 1_000)
            val output = ByteArray(OPUS_ENCODE_OUT_MAX)
            val encodedBytes = util.encode(encoder, pcmSilence, 0, output)
            val ready = encodedBytes == frameSize
            Timber.tag("AIChatStartup")
                .i("stage=upstream_silence result=${if (ready) "ready" else "size_mismatch"} bytes=$encodedBytes expect=$frameSize")
            // A packet of another size is treated as failure, because repeatPacket needs
            // fixed-size frames.
            return if (ready) output.copyOf(encodedBytes) else ByteArray(0)
        } finally {
            util.destroyEncoder(encoder)
        }
    }

    private const val SAMPLE_RATE = 16_000
    private const val CHANNELS = 1
    private const val FRAME_DURATION_MS = 20
    private const val COMPLEXITY = 3
    private const val OPUS_ENCODE_OUT_MAX = 1276 - 1
    private const val ENCODER_CTL_BITRATE = 4002
    private const val ENCODER_CTL_MAX_BANDWIDTH = 4004
    private const val ENCODER_CTL_BANDWIDTH = 4008
    private const val ENCODER_CTL_SIGNAL = 4024
    private const val OPUS_SET_VBR_REQUEST = 4006
    private const val BANDWIDTH_WIDEBAND = 1103
    private const val SIGNAL_VOICE = 3001
    private const val VBR_DISABLED = 0
}
