/*
 * Turns images into Base64 strings. The path-based calls read a file, downsample it in
 * compressImage by a power-of-two sample rate, re-encode it as JPEG at quality 80 and may add a
 * data URI prefix. The bitmapToBase64 overloads encode a Bitmap already in memory, and one variant
 * recycles it afterwards.
 */
package com.pritezo.aikit.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * 推荐优先使用 [bitmapToBase64]
 */
object ImageUtils {

    /**
     * 压缩并转base64
     */
    fun imageToBase64(imagePath: String?, maxSize: Int, hasImageFormat: Boolean): String? {
        if (imagePath.isNullOrEmpty()) {
            return null
        }
        val file = File(imagePath)
        if (!file.exists() || !file.isFile) {
            return null
        }
        // A failed decode also yields null here, and the bitmap is recycled right after
        // compression, so no later step may touch it.
        val bitmap = compressImage(imagePath, maxSize) ?: return null
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        bitmap.recycle()
        val bytes = baos.toByteArray()
        try {
            baos.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // NO_WRAP keeps the output on one line, as a data URI needs.
        return if (hasImageFormat) {
            "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
        } else {
            Base64.encodeToString(bytes, Base64.NO_WRAP)
        }
    }

    private fun compressImage(imagePath: String, maxSize: Int): Bitmap? {
        var widthTmp: Int
        var heightTmp: Int
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(imagePath, options)

        widthTmp = options.outWidth
        heightTmp = options.outHeight
        // Example: with maxSize 500, 4320x7680 gives n=8 (540x960), and 3000x4000 gives n=4
        // (750x1000). n is always a power of two.
        var n = 1
        // 宽高减半后仍不小于 maxSize 时才加倍采样率
        while (true) {
            widthTmp /= 2
            if (widthTmp < maxSize) {
                break
            }
            heightTmp /= 2
            if (heightTmp < maxSize) {
                break
            }
            n *= 2
        }
        val options2 = BitmapFactory.Options()
        options2.inJustDecodeBounds = false
        // inSampleSize 表示缩略图大小为原始图片大小的几分之一，若该值为3，则取出的缩略图的宽和高都是原始图片的1/3，图片大小就为原始大小的1/9
        options2.inSampleSize = n
        // 这个参数是设置图片的格式
        // 默认值为Bitmap config.ARGB_8888 每个像素占四字节
        // RGB_565 每个像素占2个字节
        options2.inPreferredConfig = Bitmap.Config.RGB_565
        return BitmapFactory.decodeFile(imagePath, options2)
    }

    fun bitmapToBase64(
        bitmap: Bitmap?,
        quality: Int,
        format: Bitmap.CompressFormat,
    ): String? {
        if (bitmap == null) {
            return null
        }
        val output = ByteArrayOutputStream()
        // compress returns false when encoding fails, and the caller then gets null rather than an
        // empty string.
        if (!bitmap.compress(format, quality, output)) {
            return null
        }
        val bytes = output.toByteArray()
        try {
            output.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * 推荐使用 [bitmapToBase64AndRecycle]
     */
    fun bitmapToBase64(bitmap: Bitmap?): String? {
        // PNG is lossless, so the quality of 80 has no effect on the output.
        return bitmapToBase64(bitmap, 80, Bitmap.CompressFormat.PNG)
    }

    /**
     * Bitmap to base64 and recycle.
     */
    fun bitmapToBase64AndRecycle(bitmap: Bitmap?): String? {
        val result = bitmapToBase64(bitmap)
        // This runs even when encoding returned null, and the isRecycled check skips a bitmap that
        // the caller already freed.
        if (bitmap != null && !bitmap.isRecycled) {
            bitmap.recycle()
        }
        return result
    }

    /**
     * 转base64
     */
    fun simpleImageToBase64(imagePath: String?): String? {
        // With Integer.MAX_VALUE the first halving is already below the limit, so n stays 1 and
        // the image is decoded at full size.
        return imageToBase64(imagePath, Integer.MAX_VALUE, false)
    }
}
