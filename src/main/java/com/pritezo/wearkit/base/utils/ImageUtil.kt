/*
 * Bitmap helpers that map a source size onto a target size the way ImageView scale types do, then
 * scale, tint, overlay or shape-mask bitmaps. calculateScaleMatrix is the shared core that
 * scaleBitmap applies and getScaledBitmapSize reads back. createPreview and cropBitmapToShape draw
 * into a new bitmap and recycle the bitmap passed in to be drawn, so callers must not use it
 * afterwards.
 */
package com.pritezo.wearkit.base.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.net.Uri
import android.widget.ImageView
import java.io.IOException

/**
 * Util of image.
 */
object ImageUtil {

    fun calculateScaleMatrix(
        srcWidth: Int,
        srcHeight: Int,
        scaleType: ImageView.ScaleType,
        dstWidth: Int,
        dstHeight: Int,
    ): Matrix {
        return Matrix().apply {
            calculateScaleMatrix(
                srcWidth = srcWidth, srcHeight = srcHeight, scaleType = scaleType,
                dstWidth = dstWidth, dstHeight = dstHeight, matrix = this
            )
        }
    }

    fun calculateScaleMatrix(
        srcWidth: Int,
        srcHeight: Int,
        scaleType: ImageView.ScaleType,
        dstWidth: Int,
        dstHeight: Int,
        matrix: Matrix
    ) {
        // Reset first so a reused matrix keeps no earlier transform; a zero source width or height
        // makes the scales non-finite.
        matrix.reset()
        val widthScale = dstWidth / srcWidth.toFloat()
        val heightScale = dstHeight / srcHeight.toFloat()
        when (scaleType) {
            // MATRIX and FIT_XY both stretch each axis on its own, so the aspect ratio may change.
            ImageView.ScaleType.MATRIX ->
                matrix.setScale(widthScale, heightScale)
            ImageView.ScaleType.FIT_XY ->
                matrix.setScale(widthScale, heightScale)
            ImageView.ScaleType.FIT_START ->
                matrix.setScale(widthScale.coerceAtMost(heightScale), widthScale.coerceAtMost(heightScale))
            ImageView.ScaleType.FIT_END -> {
                val scale = widthScale.coerceAtMost(heightScale)
                matrix.setScale(scale, scale)
                // Shifts by the whole leftover space so the image sits at the bottom-right.
                matrix.postTranslate(dstWidth - srcWidth * scale, dstHeight - srcHeight * scale)
            }
            ImageView.ScaleType.FIT_CENTER -> {
                // Example: 200×100 into 100×100 gives scales 0.5 and 1, so scale 0.5 and offset
                // (0, 25).
                val scale = widthScale.coerceAtMost(heightScale)
                matrix.setScale(scale, scale)
                matrix.postTranslate(
                    (dstWidth - srcWidth * scale) / 2,
                    (dstHeight - srcHeight * scale) / 2
                )
            }
            ImageView.ScaleType.CENTER_CROP -> {
                // The larger scale fills the target and overflows it; the same 200×100 into
                // 100×100 gives scale 1 and offset (-50, 0).
                val scale = widthScale.coerceAtLeast(heightScale)
                matrix.setScale(scale, scale)
                matrix.postTranslate(
                    (dstWidth - srcWidth * scale) / 2,
                    (dstHeight - srcHeight * scale) / 2
                )
            }
            ImageView.ScaleType.CENTER_INSIDE -> {
                // Like FIT_CENTER but never enlarges: 50×50 into 100×100 keeps scale 1 and is
                // offset (25, 25).
                val scale = widthScale.coerceAtMost(heightScale).coerceAtMost(1f)
                matrix.setScale(scale, scale)
                matrix.postTranslate(
                    (dstWidth - srcWidth * scale) / 2,
                    (dstHeight - srcHeight * scale) / 2
                )
            }
            ImageView.ScaleType.CENTER -> {
                matrix.setTranslate(
                    (dstWidth - srcWidth) / 2f,
                    (dstHeight - srcHeight) / 2f
                )
            }
        }
    }

    /**
     * Scale the bitmap to specified size, used to improve performance in subsequent processing.
     * Corresponding to [android.widget.ImageView]
     *
     * @param bitmap    Source bitmap.
     * @param scaleType   ScaleType.
     * @param dstWidth        DestWidth.
     * @param dstHeight       DestHeight.
     */
    fun scaleBitmap(
        bitmap: Bitmap,
        scaleType: ImageView.ScaleType,
        dstWidth: Int,
        dstHeight: Int,
    ): Bitmap {
        val srcWidth: Int = bitmap.width
        val srcHeight: Int = bitmap.height
        val matrix = calculateScaleMatrix(srcWidth, srcHeight, scaleType, dstWidth, dstHeight)
        // The output size follows the matrix-mapped source bounds, so the translation neither pads
        // nor crops the result to dstWidth×dstHeight; filtering smooths the scaling.
        return Bitmap.createBitmap(bitmap, 0, 0, srcWidth, srcHeight, matrix, true)
    }

    @Throws(IOException::class)
    fun decodeBitmapFromUri(context: Context, uri: Uri): Bitmap? {
        // Returns null when the URI yields no input stream; the stream is closed after decoding,
        // and decodeStream itself returns null for data it cannot decode.
        val source = UriUtil.openInputStream(context, uri) ?: return null
        return source.use {
            BitmapFactory.decodeStream(it)
        }
    }

    /**
     * Get the size of the image after it is scaled according to specified size.
     * Corresponding to [android.widget.ImageView]
     *
     * @param srcWidth        Source width.
     * @param srcHeight       Source height.
     * @param scaleType   ScaleType.
     * @param dstWidth        DestWidth.
     * @param dstHeight       DestHeight.
     */
    fun getScaledBitmapSize(
        srcWidth: Int,
        srcHeight: Int,
        scaleType: ImageView.ScaleType,
        dstWidth: Int,
        dstHeight: Int,
    ): Pair<Int, Int> {
        val matrix = calculateScaleMatrix(srcWidth, srcHeight, scaleType, dstWidth, dstHeight)
        val matrixArr = FloatArray(9).also { matrix.getValues(it) }
        // Only the scale entries are read, so offsets are ignored: FIT_XY 200×100 into 100×100
        // gives (100, 100), and CENTER gives the source size.
        return (matrixArr[Matrix.MSCALE_X] * srcWidth).toInt() to (matrixArr[Matrix.MSCALE_Y] * srcHeight).toInt()
    }

    fun createPreview(
        bgBitmap: Bitmap,
        styleBitmap: Bitmap,
        styleX: Float,
        styleY: Float,
        styleWidth: Int,
        styleHeight: Int,
        styleColor: Int?,
    ): Bitmap {
        // A background with no reported config falls back to ARGB_8888.
        val canvasBitmap = Bitmap.createBitmap(
            bgBitmap.width, bgBitmap.height,
            bgBitmap.config ?: Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(canvasBitmap)
        val paint = Paint()

        // 绘制背景
        canvas.drawBitmap(bgBitmap, Matrix(), paint)

        // 绘制表盘
        if (styleColor != null) {
            // SRC_IN with a solid color tints the style bitmap to styleColor while keeping its
            // alpha shape.
            paint.colorFilter = PorterDuffColorFilter(styleColor, PorterDuff.Mode.SRC_IN)
        }
        // Only a style bitmap sized unlike the background is scaled to styleWidth×styleHeight and
        // placed at (styleX, styleY); a same-size one goes at the origin and those values are
        // ignored.
        if (styleBitmap.width != bgBitmap.width || styleBitmap.height != bgBitmap.height) {
            val scaledBitmap =
                Bitmap.createScaledBitmap(styleBitmap, styleWidth, styleHeight, true)
            canvas.drawBitmap(scaledBitmap, styleX, styleY, paint)
            scaledBitmap.recycle()
        } else {
            canvas.drawBitmap(styleBitmap, 0f, 0f, paint)
        }
        styleBitmap.recycle()
        return canvasBitmap
    }

    fun cropBitmapToShape(
        bitmap: Bitmap,
        width: Int,
        height: Int,
        isCircle: Boolean,
        corners: Int,
    ): Bitmap {

        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // The black fill remains wherever the shape does not cover, so corners come out black, not
        // transparent.
        canvas.drawColor(Color.BLACK)

        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        // The offscreen layer keeps the mask and image apart from the black fill until it is
        // restored and composited.
        val saveCount = canvas.saveLayer(rect, paint, Canvas.ALL_SAVE_FLAG)

        if (isCircle) {
            val radius = width / 2f
            canvas.drawCircle(radius, radius, radius, paint)
        } else {
            canvas.drawRoundRect(rect, corners.toFloat(), corners.toFloat(), paint)
        }
        // From here the paint draws only where the mask shape already has alpha, clipping the
        // bitmap to the circle or rounded rectangle.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

        if (bitmap.width != width || bitmap.height != height) {
            val matrix = Matrix()
            // The bitmap is stretched on each axis separately to exactly width×height, without
            // keeping its aspect ratio.
            val scaleX = width / bitmap.width.toFloat()
            val scaleY = height / bitmap.height.toFloat()
            matrix.setScale(scaleX, scaleY)
            canvas.drawBitmap(bitmap, matrix, paint)
        } else {
            canvas.drawBitmap(bitmap, 0f, 0f, paint)
        }

        canvas.restoreToCount(saveCount)
        paint.xfermode = null

        bitmap.recycle()
        return output
    }
}
