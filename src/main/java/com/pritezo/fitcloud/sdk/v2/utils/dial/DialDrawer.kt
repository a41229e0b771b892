package com.pritezo.fitcloud.sdk.v2.utils.dial

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcShape
import timber.log.Timber

/**
 * Draws the pictures of a custom dial: the background, cut to the screen's [FcShape], and the
 * preview, the background with the style picture (the time and the other elements) placed at a
 * [Position] and shrunk to the preview's size.
 */
object DialDrawer {

    private const val TAG = "Fc#DialDrawer"

    /** Where the style picture sits on the dial. */
    enum class Position { LEFT, TOP, RIGHT, BOTTOM }

    /** How a picture is fitted into the screen. */
    enum class ScaleType {
        /** Scaled to cover the whole screen, the overflow cut off evenly on both sides. */
        CENTER_CROP,

        /** Scaled to fit inside the screen, the rest left transparent. */
        CENTER_INSIDE,

        /** Stretched to the screen, ignoring the aspect ratio. */
        FIT_XY
    }

    /**
     * The background of the dial: [src] fitted to the size of [shape] by [scaleType], and cut to
     * the shape (outside a circle or the rounded corners the pixels are transparent). Null when the
     * shape has no size.
     */
    @JvmStatic
    fun createDialBackground(src: Bitmap, shape: FcShape, scaleType: ScaleType): Bitmap? {
        if (shape.width <= 0 || shape.height <= 0) {
            Timber.tag(TAG).w("createDialBackground: empty shape %s", shape)
            return null
        }
        val fitted = fit(src, shape.width, shape.height, scaleType)
        return clip(fitted, shape)
    }

    /**
     * The preview of the dial: the background made of [background] (see [createDialBackground]),
     * with [style] drawn at [position]. [styleBaseOnWidth] is the screen width the style picture
     * was drawn for; it is scaled by `shape.width / styleBaseOnWidth`. The result is then scaled
     * to [previewWidth] x [previewHeight]. Null when the background cannot be made.
     */
    @JvmStatic
    fun createDialPreview(
        background: Bitmap,
        style: Bitmap?,
        shape: FcShape,
        scaleType: ScaleType,
        position: Position,
        styleBaseOnWidth: Int,
        previewWidth: Int,
        previewHeight: Int,
    ): Bitmap? {
        val dial = createDialBackground(background, shape, scaleType) ?: return null
        val canvas = Canvas(dial)
        if (style != null) {
            val scale = if (styleBaseOnWidth > 0) shape.width.toFloat() / styleBaseOnWidth else 1f
            val styleWidth = style.width * scale
            val styleHeight = style.height * scale
            val margin = shape.width * 0.1f
            val (left, top) = when (position) {
                Position.LEFT -> margin to (shape.height - styleHeight) / 2f
                Position.TOP -> (shape.width - styleWidth) / 2f to margin
                Position.RIGHT -> (shape.width - styleWidth - margin) to (shape.height - styleHeight) / 2f
                Position.BOTTOM -> (shape.width - styleWidth) / 2f to (shape.height - styleHeight - margin)
            }
            val matrix = Matrix()
            matrix.postScale(scale, scale)
            matrix.postTranslate(left, top)
            canvas.drawBitmap(style, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        }
        if (previewWidth <= 0 || previewHeight <= 0 ||
            (previewWidth == dial.width && previewHeight == dial.height)
        ) {
            return dial
        }
        return Bitmap.createScaledBitmap(dial, previewWidth, previewHeight, true)
    }

    private fun fit(src: Bitmap, width: Int, height: Int, scaleType: ScaleType): Bitmap {
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val matrix = Matrix()
        val sx = width.toFloat() / src.width
        val sy = height.toFloat() / src.height
        when (scaleType) {
            ScaleType.FIT_XY -> matrix.setScale(sx, sy)
            ScaleType.CENTER_CROP, ScaleType.CENTER_INSIDE -> {
                val scale = if (scaleType == ScaleType.CENTER_CROP) maxOf(sx, sy) else minOf(sx, sy)
                matrix.setScale(scale, scale)
                matrix.postTranslate((width - src.width * scale) / 2f, (height - src.height * scale) / 2f)
            }
        }
        canvas.drawBitmap(src, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        return result
    }

    private fun clip(bitmap: Bitmap, shape: FcShape): Bitmap {
        if (!shape.isShapeCircle && shape.corners <= 0) {
            return bitmap
        }
        val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val rect = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        if (shape.isShapeCircle) {
            canvas.drawOval(rect, paint)
        } else {
            canvas.drawRoundRect(rect, shape.corners.toFloat(), shape.corners.toFloat(), paint)
        }
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        return result
    }
}
