package com.pritezo.fitcloud.sdk.v2.utils.palette

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcShape
import com.pritezo.fitcloud.sdk.v2.utils.dial.DialDrawer
import java.io.IOException

/**
 * Turns pictures into [PaletteData]: the picture's own colours when it has at most 256, otherwise
 * its colours reduced to 3 bits of red, 3 of green and 2 of blue. A pixel that is mostly
 * transparent (alpha 90 or less) counts as black.
 */
object PaletteParser {

    private const val MAX_COLORS = 256
    private const val FRAME_DELAY = 100

    fun paletteDataFromBitmap(bitmap: Bitmap): PaletteData {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        return paletteDataFromPixels(pixels)
    }

    /** See the class comment; [pixels] are ARGB. */
    fun paletteDataFromPixels(pixels: IntArray): PaletteData {
        val rgb = IntArray(pixels.size) { i ->
            val p = pixels[i]
            if ((p ushr 24) <= 90) 0 else p and 0xFFFFFF
        }
        val distinct = LinkedHashSet<Int>()
        for (c in rgb) {
            distinct.add(c)
            if (distinct.size > MAX_COLORS) break
        }
        val colors = if (distinct.size <= MAX_COLORS) rgb else IntArray(rgb.size) { reduce(rgb[it]) }
        val palette = LinkedHashMap<Int, Int>()
        val indexes = ByteArray(colors.size)
        for (i in colors.indices) {
            val index = palette.getOrPut(colors[i]) { palette.size }
            indexes[i] = index.toByte()
        }
        return PaletteData(palette.keys.toIntArray(), indexes)
    }

    /** The colour [c] reduced to 3-3-2 bits, spread back over 0..255. */
    private fun reduce(c: Int): Int {
        val r = (c shr 16 and 0xFF) shr 5
        val g = (c shr 8 and 0xFF) shr 5
        val b = (c and 0xFF) shr 6
        return ((r * 255 / 7) shl 16) or ((g * 255 / 7) shl 8) or (b * 255 / 3)
    }

    /**
     * Reads the picture at [uri], fits it to the size of [shape] (cut to the shape) and makes it a
     * one-frame [ImageData].
     */
    @Throws(IOException::class)
    fun parse(context: Context, uri: Uri, shape: FcShape): ImageData {
        val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?: throw IOException("cannot read $uri")
        val fitted = DialDrawer.createDialBackground(bitmap, shape, DialDrawer.ScaleType.CENTER_CROP)
            ?: throw IOException("empty shape $shape")
        return ImageData(fitted.width, fitted.height, FRAME_DELAY, listOf(paletteDataFromBitmap(fitted)))
    }
}
