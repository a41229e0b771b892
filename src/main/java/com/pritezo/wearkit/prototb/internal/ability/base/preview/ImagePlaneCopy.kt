package com.pritezo.wearkit.prototb.internal.ability.base.preview

import com.pritezo.wearkit.apis.model.camera.WKImagePlane

internal object ImagePlaneCopy {

    /**
     * Copies the first byte of each pixel of a [width]x[height] [plane] into a packed array,
     * skipping row padding.
     */
    fun extractPlane(plane: WKImagePlane, width: Int, height: Int): ByteArray {
        val buf = plane.buffer
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride
        val out = ByteArray(width * height * pixelStride)
        var outIdx = 0
        for (row in 0 until height) {
            val rowOff = row * rowStride
            var col = 0
            // With width 4 and pixelStride 2, col steps through 0, 2, 4 and 6, taking one byte per
            // pixel.
            while (col < width * pixelStride) {
                // Reads by absolute index from the row start, so each row's padding up to
                // rowStride is skipped.
                out[outIdx++] = buf[rowOff + col]
                col += pixelStride
            }
        }
        return out
    }

    /**
     * Copies two bytes per pixel of an interleaved [width]x[height] [plane], reading the second
     * byte no further than the last byte of the buffer.
     */
    fun extractPlaneClamped(plane: WKImagePlane, width: Int, height: Int): ByteArray {
        val buf = plane.buffer
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride
        val out = ByteArray(width * height * pixelStride)
        var outIdx = 0
        for (row in 0 until height) {
            val rowOff = row * rowStride
            var col = 0
            // Each pixel writes out[outIdx] and out[outIdx + 1], so pixelStride must be at least
            // 2.
            while (col < width * pixelStride) {
                val sourceIdx = rowOff + col
                out[outIdx] = buf[sourceIdx]
                // The interleaved plane may end before the second byte of the last pixel.
                out[outIdx + 1] = buf[minOf(sourceIdx + 1, buf.limit() - 1)]
                outIdx += pixelStride
                col += pixelStride
            }
        }
        return out
    }
}
