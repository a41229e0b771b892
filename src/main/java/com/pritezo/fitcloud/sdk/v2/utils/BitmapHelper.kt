package com.pritezo.fitcloud.sdk.v2.utils

import android.content.Context
import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

/** Scaling and saving of the pictures the SDK sends to the watch. */
object BitmapHelper {

    /** [bitmap] scaled to exactly [width] x [height] (the same bitmap when it has that size). */
    fun scaleBitmap(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        if (width <= 0 || height <= 0 || (bitmap.width == width && bitmap.height == height)) {
            return bitmap
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }

    /**
     * Saves [bitmap] as a JPEG of [quality] (0..100) in the app's cache and returns its path.
     */
    fun saveBitmapToLocal(context: Context, bitmap: Bitmap, quality: Int = 100): String {
        val dir = File(context.cacheDir, "fc_images")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val file = File(dir, "img_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(0, 100), it) }
        return file.absolutePath
    }

    /**
     * [bitmap] scaled to [width] x [height] and encoded as a JPEG no larger than [maxMemory] bytes
     * (when above 0): the quality starts at [jpegQuality] and is lowered by 10 until it fits or
     * reaches 10.
     */
    fun processAndSaveBitmap(bitmap: Bitmap, width: Int, height: Int, maxMemory: Int, jpegQuality: Int): ByteArray {
        val scaled = scaleBitmap(bitmap, width, height)
        var quality = jpegQuality.coerceIn(10, 100)
        while (true) {
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
            val bytes = out.toByteArray()
            if (maxMemory <= 0 || bytes.size <= maxMemory || quality <= 10) {
                return bytes
            }
            quality -= 10
        }
    }
}
