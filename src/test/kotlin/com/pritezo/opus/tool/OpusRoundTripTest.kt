/*
 * Encodes ten 40 ms frames of a 440 Hz sine as Opus packets of constant size. It then decodes
 * their concatenation with OpusDecoder and checks the frame count, the size of each decoded frame
 * and the loudness.
 */
package com.pritezo.opus.tool

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class OpusRoundTripTest {
    @Test
    fun devicePacketsDecodeBackToTheVoice() {
        // 16 kHz mono, 40 ms frames at 16 kbit/s constant rate: 80-byte packets, as the earphones send.
        val utils = OpusUtils.getInstance()
        // The encoder handle is freed with destroyEncoder once the packets are made.
        val enc = utils.createEncoder(16000, 1, 2048)
        utils.encoderSetCtl(enc, OpusUtils.OPUS_SET_BITRATE_REQUEST, 16000)
        utils.encoderSetCtl(enc, 4006, 0) // no variable rate
        val frames = 10
        // 640 samples are 40 ms at 16 kHz. An amplitude of 8000 gives a sine RMS of 8000 / √2 ≈
        // 5657, inside the 4000 to 7000 that is checked.
        val pcm = ShortArray(640 * frames) { (8000 * sin(2 * PI * 440 * it / 16000)).toInt().toShort() }
        val packets = ArrayList<Byte>()
        for (f in 0 until frames) {
            val out = ByteArray(200)
            val n = utils.encode(enc, pcm.copyOfRange(f * 640, (f + 1) * 640), 640, out)
            // 16,000 bit/s over 0.04 s is 640 bits, which is 80 bytes per packet.
            assertEquals(80, n)
            packets.addAll(out.take(n))
        }
        utils.destroyEncoder(enc)

        val decoder = OpusDecoder()
        // The packets are joined with no separators, and one decoded array is expected per packet.
        // 1280 bytes is 640 16-bit samples.
        val decoded = decoder.decode(packets.toByteArray())!!
        decoder.release()
        assertEquals(frames, decoded.size)
        assertTrue(decoded.all { it.size == 1280 })
        val samples = decoded.flatMap { OpusUtils.byteArrayToShortArray(it).toList() }
        // The first 1280 samples, two frames' worth, are left out of the RMS.
        val rms = sqrt(samples.drop(1280).sumOf { it.toDouble() * it } / (samples.size - 1280))
        assertTrue("rms $rms", rms in 4000.0..7000.0)
    }
}
