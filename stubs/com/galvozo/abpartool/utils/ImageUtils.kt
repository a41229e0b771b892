// Stand-in for the galvozo par tool's image helper (vendor SDK, not served): a bitmap's pixels as
// raw A,R,G,B bytes, row by row.
package com.galvozo.abpartool.utils

import android.graphics.Bitmap

object ImageUtils {
    @JvmStatic
    fun getRawImageData(bitmap: Bitmap): ByteArray {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val raw = ByteArray(pixels.size * 4)
        pixels.forEachIndexed { i, p ->
            raw[i * 4] = (p ushr 24).toByte()
            raw[i * 4 + 1] = (p ushr 16).toByte()
            raw[i * 4 + 2] = (p ushr 8).toByte()
            raw[i * 4 + 3] = p.toByte()
        }
        return raw
    }
}
