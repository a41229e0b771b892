/*
 * Converts a three-plane YUV frame to ARGB pixel by pixel with integer arithmetic, then rotates it
 * by the frame's rotation and mirrors front-camera frames, both through one matrix. toJpeg builds
 * on toBitmap: it crops the middle of that upright bitmap to the target's aspect ratio, scales it
 * to the target size and compresses it. Intermediate bitmaps are recycled once they have been
 * used.
 */
package com.pritezo.wearkit.apis.util.camera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import com.pritezo.wearkit.apis.model.camera.WKImageProxy
import java.io.ByteArrayOutputStream

/**
 * Turns camera frames (YUV 4:2:0) into the upright pictures that the device's camera preview
 * shows: a front camera's frame is mirrored as the user sees it.
 */
object PreviewImageEncoder {

    /** The frame as an upright ARGB bitmap, or null when its planes are incomplete. */
    @JvmStatic
    fun toBitmap(image: WKImageProxy): Bitmap? {
        val width = image.width
        val height = image.height
        if (width <= 0 || height <= 0 || image.planes.size < 3) return null
        val (yPlane, uPlane, vPlane) = image.planes
        val pixels = IntArray(width * height)
        try {
            for (row in 0 until height) {
                val yRow = row * yPlane.rowStride
                // Chroma planes have half the rows and half the columns, so each U and V sample is
                // shared by a 2x2 block of luma pixels.
                val cRow = (row / 2)
                for (col in 0 until width) {
                    val y = (yPlane.buffer.get(yRow + col * yPlane.pixelStride).toInt() and 0xFF) - 16
                    val u = (uPlane.buffer.get(cRow * uPlane.rowStride + (col / 2) * uPlane.pixelStride).toInt() and 0xFF) - 128
                    val v = (vPlane.buffer.get(cRow * vPlane.rowStride + (col / 2) * vPlane.pixelStride).toInt() and 0xFF) - 128
                    val c = 1192 * y.coerceAtLeast(0)
                    // The coefficients are scaled by 1024, and shr 10 divides that scale back out.
                    // For a y byte of 235 and u = v = 128: c = 1192 * 219 = 261048, so r = g = b =
                    // 261048 shr 10 = 254.
                    val r = ((c + 1634 * v) shr 10).coerceIn(0, 255)
                    val g = ((c - 833 * v - 400 * u) shr 10).coerceIn(0, 255)
                    val b = ((c + 2066 * u) shr 10).coerceIn(0, 255)
                    pixels[row * width + col] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
                }
            }
        } catch (e: IndexOutOfBoundsException) {
            // A stride or index that reaches past a plane's buffer ends the conversion with null
            // instead of throwing.
            return null
        }
        val frame = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        if (image.rotationDegrees % 360 == 0 && !image.isFrontCamera) return frame
        val matrix = Matrix()
        matrix.postRotate(image.rotationDegrees.toFloat())
        if (image.isFrontCamera) matrix.postScale(-1f, 1f)
        val upright = Bitmap.createBitmap(frame, 0, 0, width, height, matrix, true)
        // createBitmap may return the source itself, so the frame is recycled only when a new
        // bitmap was made.
        if (upright !== frame) frame.recycle()
        return upright
    }

    /**
     * The frame as a JPEG of [size], filled from the middle of the upright frame (kept in
     * proportion), at [quality] (0-100); null when the frame can't be read.
     */
    @JvmStatic
    fun toJpeg(image: WKImageProxy, size: Point, quality: Int): ByteArray? {
        val bitmap = toBitmap(image) ?: return null
        try {
            val outW = if (size.x > 0) size.x else bitmap.width
            val outH = if (size.y > 0) size.y else bitmap.height
            // A size of 0 or less keeps the bitmap's own length on that axis. The larger ratio
            // makes the source rectangle fill the whole output. For a 640x480 bitmap and a 200x200
            // target: scale = 200/480 ≈ 0.417, src = 480x480, left = 80 and top = 0, so the middle
            // square is drawn.
            val scale = maxOf(outW.toFloat() / bitmap.width, outH.toFloat() / bitmap.height)
            val srcW = (outW / scale).toInt().coerceIn(1, bitmap.width)
            val srcH = (outH / scale).toInt().coerceIn(1, bitmap.height)
            val left = (bitmap.width - srcW) / 2
            val top = (bitmap.height - srcH) / 2
            val out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
            Canvas(out).drawBitmap(bitmap, Rect(left, top, left + srcW, top + srcH), Rect(0, 0, outW, outH), Paint(Paint.FILTER_BITMAP_FLAG))
            val stream = ByteArrayOutputStream()
            out.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(0, 100), stream)
            out.recycle()
            return stream.toByteArray()
        } finally {
            // This runs even when scaling or compression throws, so the upright bitmap from
            // toBitmap is recycled on every path.
            bitmap.recycle()
        }
    }
}
