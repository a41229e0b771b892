/*
 * Builds a StarBurstChatVad with 960-byte frames, which are 480 16-bit samples. The StarburstVad
 * state becomes the detect result, and closing the wrapper closes the StarburstVad.
 */
package com.pritezo.aikit.starburst.internal

import com.bytedance.starburst.vad.StarburstVad
import timber.log.Timber

internal fun createStarBurstChatVad(): StarBurstChatVad {
    val vad = StarburstVad(StarburstVad.Config())
    val samples = ShortArray(480)
    Timber.tag("Star#Chat").i("chat VAD backend=starburst")
    return StarBurstChatVad(
        frameBytes = 960,
        release = vad::close,
        detect = { frame ->
            // Little-endian 16-bit PCM bytes into samples
            for (index in samples.indices) {
                val start = index * 2
                // Masking stops the low byte from sign-extending, while the shifted high byte
                // carries the sign: 0x34,0x12 gives 0x1234 and 0xFF,0xFF gives -1.
                samples[index] =
                    ((frame[start].toInt() and 0xFF) or (frame[start + 1].toInt() shl 8)).toShort()
            }
            vad.process(samples).state
        },
    )
}
