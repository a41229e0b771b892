/*
 * Builds the start-streaming command payload, mapping a 0..100 quality to three bytes: bitrate,
 * quality factor and I-frame interval.
 */
package com.galvozo.devicemanager.cmd.request

import com.galvozo.devicemanager.cmd.Request

class DeviceStartStreamingRequest private constructor(
    private val quality: Int,
    private val emptyPayload: Boolean
) : Request((-24).toByte()) {

    /** quality threshold -> (bitrate, quality factor, I-frame interval) */
    private val tiers = listOf(
        0 to Tier(1, 30, 60),
        25 to Tier(2, 20, 30),
        50 to Tier(4, 10, 15),
        75 to Tier(6, 5, 10),
        100 to Tier(8, 0, 5)
    )

    constructor(quality: Int) : this(quality, false)

    companion object {
        fun live(): DeviceStartStreamingRequest {
            // The quality of -1 is never read, because the empty-payload flag makes getPayload
            // return zero bytes.
            return DeviceStartStreamingRequest(-1, true)
        }
    }

    override fun getPayload(): ByteArray {
        if (emptyPayload) {
            return byteArrayOf()
        }
        // An out-of-range quality such as 101 or -1 yields three zero bytes instead of a tier.
        if (quality !in 0..100) {
            // fallback
            return byteArrayOf(0, 0, 0)
        }
        val (bitrate, qualityLevel, keyFrameInterval) = resolve(quality)
        return byteArrayOf(
            bitrate.toByte(),
            qualityLevel.toByte(),
            keyFrameInterval.toByte()
        )
    }

    private fun resolve(q: Int): Triple<Int, Int, Int> {
        // Picks the highest threshold not above q; for example, 60 passes 0, 25 and 50, giving
        // Tier(4, 10, 15) and bytes 4, 10, 15.
        val t = tiers.last { q.coerceIn(0, 100) >= it.first }.second
        return Triple(t.bitrate, t.qualityFactor, t.iFrameInterval)
    }

    private data class Tier(val bitrate: Int, val qualityFactor: Int, val iFrameInterval: Int)
}
