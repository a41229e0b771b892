/*
 * Computes the Matrix that fits a source size into a destination box the way each ImageView
 * ScaleType does. It then uses that Matrix to scale a bitmap or to predict the scaled size. The
 * overload that fills a Matrix does the work; the others allocate one, pass it to
 * Bitmap.createBitmap, or read its scale factors back.
 */
package com.github.rennelio.tool.ui

import android.graphics.Bitmap
import android.graphics.Matrix
import android.widget.ImageView.ScaleType
import androidx.core.graphics.values

object ImageUtil {

    fun calculateScaleMatrix(
        srcWidth: Int,
        srcHeight: Int,
        scaleType: ScaleType,
        dstWidth: Int,
        dstHeight: Int,
        matrix: Matrix,
    ) {
        // Resetting first stops earlier contents of a reused matrix from leaking in; a zero source
        // side makes the ratios infinite or NaN.
        matrix.reset()
        val widthRatio: Float = dstWidth.toFloat() / srcWidth.toFloat()
        val heightRatio: Float = dstHeight.toFloat() / srcHeight.toFloat()
        when (scaleType) {
            ScaleType.CENTER -> {
                matrix.setTranslate(
                    (dstWidth - srcWidth).toFloat() * 0.5f,
                    (dstHeight - srcHeight).toFloat() * 0.5f,
                )
            }
            ScaleType.CENTER_CROP -> {
                // Source 100x50 into 200x200 gives ratios 2 and 4; the larger one, 4, scales to
                // 400x200, and the translation is (-100, 0).
                val max = widthRatio.coerceAtLeast(heightRatio)
                matrix.setScale(max, max)
                matrix.postTranslate(
                    (dstWidth.toFloat() - srcWidth * max) * 0.5f,
                    (dstHeight.toFloat() - srcHeight * max) * 0.5f,
                )
            }
            ScaleType.CENTER_INSIDE -> {
                // The extra cap at 1 means it only shrinks: 100x50 into 200x200 keeps scale 1 and
                // is translated by (50, 75).
                val min = widthRatio.coerceAtMost(heightRatio).coerceAtMost(1f)
                matrix.setScale(
                    min,
                    min,
                )
                matrix.postTranslate(
                    (dstWidth.toFloat() - srcWidth * min) * 0.5f,
                    (dstHeight.toFloat() - srcHeight * min) * 0.5f,
                )
            }
            ScaleType.FIT_CENTER -> {
                val min = widthRatio.coerceAtMost(heightRatio)
                matrix.setScale(min, min)
                matrix.postTranslate(
                    (dstWidth.toFloat() - srcWidth * min) * 0.5f,
                    (dstHeight.toFloat() - srcHeight * min) * 0.5f,
                )
            }
            ScaleType.FIT_END -> {
                val min = widthRatio.coerceAtMost(heightRatio)
                matrix.setScale(min, min)
                // The full leftover space is used as the offset, which aligns the image to the
                // bottom-right, while FIT_START stays at the origin.
                matrix.postTranslate(
                    dstWidth.toFloat() - srcWidth * min,
                    dstHeight.toFloat() - srcHeight * min,
                )
            }
            ScaleType.FIT_START -> {
                val min = widthRatio.coerceAtMost(heightRatio)
                matrix.setScale(min, min)
            }
            ScaleType.FIT_XY -> {
                matrix.setScale(widthRatio, heightRatio)
            }
            ScaleType.MATRIX -> {
                // MATRIX is handled the same way as FIT_XY here.
                matrix.setScale(widthRatio, heightRatio)
            }
        }
    }


    fun calculateScaleMatrix(
        srcWidth: Int,
        srcHeight: Int,
        scaleType: ScaleType,
        dstWidth: Int,
        dstHeight: Int,
    ): Matrix {
        val matrix = Matrix()
        calculateScaleMatrix(srcWidth, srcHeight, scaleType, dstWidth, dstHeight, matrix)
        return matrix
    }


    fun scaleBitmap(
        bitmap: Bitmap,
        scaleType: ScaleType,
        dstWidth: Int,
        dstHeight: Int,
    ): Bitmap {
        val srcWidth = bitmap.width
        val srcHeight = bitmap.height
        // createBitmap sizes its result to the scaled bounds and drops the translation, so a
        // CENTER_CROP result is the whole scaled image, not cropped to the box.
        return Bitmap.createBitmap(
            bitmap, 0, 0, srcWidth, srcHeight,
            calculateScaleMatrix(srcWidth, srcHeight, scaleType, dstWidth, dstHeight),
            true
        )
    }

    fun getScaledBitmapSize(
        srcWidth: Int,
        srcHeight: Int,
        scaleType: ScaleType,
        dstWidth: Int,
        dstHeight: Int,
    ): Pair<Int, Int> {
        val matrix = calculateScaleMatrix(srcWidth, srcHeight, scaleType, dstWidth, dstHeight)
        // The scale factors are applied to the source size and truncated: FIT_CENTER with 100x50
        // into 200x200 yields 200x100, and CENTER returns the source size.
        return (srcWidth * matrix.values()[Matrix.MSCALE_X]).toInt() to
                (srcHeight * matrix.values()[Matrix.MSCALE_Y]).toInt()
    }
}
