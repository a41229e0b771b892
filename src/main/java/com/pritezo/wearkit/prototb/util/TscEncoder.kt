package com.pritezo.wearkit.prototb.util

/**
 * Encodes RGBA pixels (4 bytes a pixel, row by row) into the W30 12-bit colour formats.
 *
 * Each colour channel keeps its upper 4 bits (rounded). [TscFormat.TSC12] packs two pixels into
 * three bytes, `R0G0 B0R1 G1B1` (high nibble first); an odd last pixel takes two bytes, its second
 * byte's low nibble left 0. [TscFormat.TSC12A] writes two bytes a pixel, `R G` then `B A`.
 */
object TscEncoder {

    /**
     * The size in bytes of a [width] x [height] image in [format].
     */
    fun getTscSize(width: Int, height: Int, format: TscFormat): Int {
        val pixels = width * height
        return when (format) {
            TscFormat.TSC12 -> (pixels * 3 + 1) / 2
            TscFormat.TSC12A -> pixels * 2
        }
    }

    /**
     * Writes the encoded image into [out], starting at [outOffset]; [out] must hold
     * [getTscSize] bytes from there.
     */
    fun encodeImage(rgba: ByteArray, out: ByteArray, width: Int, height: Int, format: TscFormat, outOffset: Int) {
        val pixels = width * height
        require(rgba.size >= pixels * 4) { "rgba holds ${rgba.size} bytes, ${pixels * 4} needed" }
        require(out.size - outOffset >= getTscSize(width, height, format)) { "out too small" }
        var o = outOffset
        when (format) {
            TscFormat.TSC12A -> for (p in 0 until pixels) {
                val i = p * 4
                out[o++] = ((nibble(rgba[i]) shl 4) or nibble(rgba[i + 1])).toByte()
                out[o++] = ((nibble(rgba[i + 2]) shl 4) or nibble(rgba[i + 3])).toByte()
            }

            TscFormat.TSC12 -> {
                var p = 0
                while (p < pixels) {
                    val i = p * 4
                    val r0 = nibble(rgba[i])
                    val g0 = nibble(rgba[i + 1])
                    val b0 = nibble(rgba[i + 2])
                    out[o++] = ((r0 shl 4) or g0).toByte()
                    if (p + 1 < pixels) {
                        val r1 = nibble(rgba[i + 4])
                        val g1 = nibble(rgba[i + 5])
                        val b1 = nibble(rgba[i + 6])
                        out[o++] = ((b0 shl 4) or r1).toByte()
                        out[o++] = ((g1 shl 4) or b1).toByte()
                    } else {
                        out[o++] = (b0 shl 4).toByte()
                    }
                    p += 2
                }
            }
        }
    }

    // 8 bits to 4, rounded: 0x00..0x08 -> 0, 0xF8..0xFF -> 15.
    private fun nibble(channel: Byte): Int = ((channel.toInt() and 0xFF) * 15 + 127) / 255
}
