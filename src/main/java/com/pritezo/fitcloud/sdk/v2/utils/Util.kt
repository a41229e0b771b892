/*
 * Collects stateless helpers for cache files, image scaling, day boundaries, MIME and locale
 * checks, a device OS check and run-length encoding of bytes. The cache file helpers build on
 * getCacheDir and createTimeStamp. Both getScaledBitmapSize and scaleBitmap derive their results
 * from getScaleMatrix, so changing how a scale type is mapped changes the reported size and the
 * produced bitmap together.
 */
package com.pritezo.fitcloud.sdk.v2.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.widget.ImageView

import androidx.core.content.ContextCompat

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Stack

import timber.log.Timber

object Util {
    /**
     * Uses the first external cache directory entry and creates it if missing. Returns null when
     * that entry is absent or cannot be created.
     */
    fun getCacheDir(context: Context): File? {
        val fs = ContextCompat.getExternalCacheDirs(context)
        val dir = fs.firstOrNull() ?: return null
        if (dir.exists() || dir.mkdirs()) {
            return dir
        }
        return null
    }

    fun generateCacheBinFile(context: Context): File? {
        // The name is an underscore-prefixed date-time stamp to the millisecond plus the
        // extension, so two calls in the same millisecond produce the same file.
        return File(getCacheDir(context) ?: return null, createTimeStamp() + ".bin")
    }

    fun generateCacheJpgFile(context: Context): File? {
        return File(getCacheDir(context) ?: return null, createTimeStamp() + ".jpg")
    }

    fun getScaledBitmapSize(
        srcWidth: Int,
        srcHeight: Int,
        scaleType: ImageView.ScaleType,
        dstWidth: Int,
        dstHeight: Int,
    ): Pair<Int, Int> {
        // Only the X and Y scale entries are used (index 0 is Matrix.MSCALE_X), so translation is
        // ignored and results are truncated toward zero. For example, 200x100 into 100x100 gives
        // 100x50 for FIT_CENTER (scale 0.5) and 200x100 for CENTER_CROP (scale 1).
        val matrix = getScaleMatrix(srcWidth, srcHeight, scaleType, dstWidth, dstHeight)
        val scaledWidth = FloatArray(9).apply { matrix.getValues(this) }
        val scaledHeight = FloatArray(9).apply { matrix.getValues(this) }
        return (srcWidth * scaledWidth[0]).toInt() to (srcHeight * scaledHeight[Matrix.MSCALE_Y]).toInt()
    }

    /**
     * @param timestamp timestamp in milliseconds.
     *
     * @return The start of the day, timestamp in milliseconds.
     */
    fun getStartOfDay(timestamp: Long): Long {
        // Midnight is taken in the default time zone, so the same timestamp can map to different
        // day starts on devices in different zones.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timestamp
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    fun isGif(context: Context, uri: Uri): Boolean {
        // Checks the MIME type reported by the content resolver, not the file contents, and an
        // unknown type counts as not GIF.
        return context.contentResolver.getType(uri)?.startsWith("image/gif") ?: false
    }

    fun isHarmonyOS5(): Boolean {
        try {
            // SystemProperties is not public API, so it is reached by reflection. Any failure
            // there makes the whole check return false.
            val clazz = Class.forName("android.os.SystemProperties")
            val method = clazz.getMethod("get", String::class.java, String::class.java)

            val harmony = method.invoke(null, "hw_sc.build.os.version", "")?.toString() ?: ""
            val emui = method.invoke(null, "ro.build.version.emui", "")?.toString() ?: ""

            Timber.tag("Util").i("harmonyVersion=$harmony,  emuiVersion=$emui")

            // When the HarmonyOS version property is set, it decides the result alone. The EMUI
            // value is only logged, and the display-string check runs only when that property is
            // empty.
            if (harmony.isNotEmpty()) {
                return harmony.startsWith("5.")
            }

            val display = Build.DISPLAY.lowercase(Locale.getDefault())
            Timber.tag("Util").i("display=$display")
            return display.contains("system") && display.contains("104.5")
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    fun isZhCN(locale: Locale): Boolean {
        if (locale.language != Locale.CHINESE.language) return false

        val string = locale.toString()
        // Locale.toString includes the script after '#', so an explicit Simplified script returns
        // true and an explicit Traditional script returns false before the country is checked.
        // Without a script, zh and zh_CN give true, while zh_TW and zh_HK give false.
        if (string.contains("Hans", ignoreCase = true)) return true
        if (string.contains("Hant", ignoreCase = true)) return false

        val country = locale.country
        if (country.isNullOrEmpty()) return true

        return country.uppercase(Locale.US) == "CN"
    }

    /**
     * Run-length encodes [length] bytes of [input] starting at [offset] into
     * (count, value) pairs, with each run capped at [compressLimit].
     */
    fun mRLECompressByteArray(input: ByteArray, offset: Int, length: Int, compressLimit: Int): IntArray {
        // The output is flat pairs [count, value, count, value, ...] with values as unsigned
        // 0..255. For example, bytes 5,5,5,7 with compressLimit 2 give [2,5,1,5,1,7], because the
        // third 5 starts a new run. length must be at least 1, since the last run reads the final
        // byte.
        val mStack = Stack<Int>()
        var count = 1
        for (i in offset + 1 until offset + length) {
            if (input[i] == input[i - 1] && count < compressLimit) {
                count++
            } else {
                mStack.push(count)
                mStack.push(input[i - 1].toInt() and 0xFF)
                count = 1
            }
        }
        mStack.push(count)
        mStack.push(input[offset + length - 1].toInt() and 0xFF)
        val compressData = IntArray(mStack.size)
        // A stack pops in reverse, so filling from the last index restores the push order.
        for (i in compressData.indices.reversed()) {
            compressData[i] = mStack.pop()
        }
        return compressData
    }

    fun scaleBitmap(bitmap: Bitmap, scaleType: ImageView.ScaleType, dstWidth: Int, dstHeight: Int): Bitmap {
        val imageWidth = bitmap.width
        val imageHeight = bitmap.height
        // Passing true as the filter flag smooths the pixels while the matrix scales them.
        return Bitmap.createBitmap(
            bitmap,
            0, 0, imageWidth, imageHeight,
            getScaleMatrix(imageWidth, imageHeight, scaleType, dstWidth, dstHeight),
            true
        )
    }

    private fun createTimeStamp(): String {
        val time = System.currentTimeMillis()
        // Locale.US keeps the digits ASCII regardless of the device locale.
        return SimpleDateFormat("_yyyyMMdd_HHmmssSSS", Locale.US).format(Date(time))
    }

    /**
     * @param srcWidth Original image width
     * @param srcHeight Original image height
     * @param dstWidth Target width
     * @param dstHeight Target height
     *
     * @return Matrix for scaled image
     */
    private fun getScaleMatrix(
        srcWidth: Int,
        srcHeight: Int,
        scaleType: ImageView.ScaleType,
        dstWidth: Int,
        dstHeight: Int,
    ): Matrix {
        // scaleX and scaleY are the ratios that would stretch each source side to the target. The
        // modes differ in which ratio they use and whether they center the result.
        val matrix = Matrix()
        val scaleX = dstWidth / srcWidth.toFloat()
        val scaleY = dstHeight / srcHeight.toFloat()
        when (scaleType) {
            ImageView.ScaleType.CENTER -> {
                // CENTER never scales. The translation is negative on any side where the source is
                // larger, which crops that side evenly.
                matrix.setTranslate((dstWidth - srcWidth) / 2f, (dstHeight - srcHeight) / 2f)
            }

            ImageView.ScaleType.CENTER_CROP -> {
                // The larger ratio fills the target and overflows one side, which the translation
                // then centers. For example, 200x100 into 100x100 gives scale 1 and a translation
                // of (-50, 0).
                val scale = scaleX.coerceAtLeast(scaleY)
                matrix.setScale(scale, scale)
                matrix.postTranslate(
                    (dstWidth - srcWidth * scale) / 2f,
                    (dstHeight - srcHeight * scale) / 2f
                )
            }

            ImageView.ScaleType.CENTER_INSIDE -> {
                // Capping at 1 means a smaller image is never enlarged. For example, 50x50 into
                // 100x100 keeps scale 1 and is offset by (25, 25).
                val scale = scaleX.coerceAtMost(scaleY).coerceAtMost(1f)
                matrix.setScale(scale, scale)
                matrix.postTranslate(
                    (dstWidth - srcWidth * scale) / 2f,
                    (dstHeight - srcHeight * scale) / 2f
                )
            }

            ImageView.ScaleType.FIT_CENTER -> {
                val scale = scaleX.coerceAtMost(scaleY)
                matrix.setScale(scale, scale)
                matrix.postTranslate(
                    (dstWidth - srcWidth * scale) / 2f,
                    (dstHeight - srcHeight * scale) / 2f
                )
            }

            ImageView.ScaleType.FIT_END, ImageView.ScaleType.FIT_START -> { // FIT_START aligns top/left, FIT_END bottom/right
                val scale = scaleX.coerceAtMost(scaleY)
                matrix.setScale(scale, scale)
                if (scaleType == ImageView.ScaleType.FIT_END) {
                    matrix.postTranslate(dstWidth - srcWidth * scale, dstHeight - srcHeight * scale)
                }
            }

            ImageView.ScaleType.FIT_XY -> {
                matrix.setScale(scaleX, scaleY)
            }

            // MATRIX is handled like FIT_XY, stretching each axis independently.
            ImageView.ScaleType.MATRIX -> {
                matrix.setScale(scaleX, scaleY)
            }

            else -> Unit
        }
        return matrix
    }

}
