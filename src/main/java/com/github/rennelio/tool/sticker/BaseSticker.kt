/*
 * Keeps a bitmap sticker's transform in one Matrix and, after each translate, scale or rotate,
 * maps its four corners and center into view coordinates. Drawing uses the same matrix, so hit
 * testing, size and center follow what is painted. onAdd binds the sticker to one manager until
 * onRemove. The companion holds touch geometry helpers: a point-in-quad test, a two-pointer vector
 * and distance, and a rotation angle.
 */
package com.github.rennelio.tool.sticker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.view.MotionEvent
import kotlin.math.atan2
import kotlin.math.sqrt

@Suppress("MemberVisibilityCanBePrivate")
abstract class BaseSticker(val bitmap: Bitmap) : ISticker {

    /**
     * Set by onAdd and cleared by onRemove; null while not added.
     */
    protected var manager: IStickerManager<*>? = null

    private val matrix = Matrix()

    /**
     * 0-7 四个点坐标依次为 左上角、右上角、右下角、左下角
     * 8-9 为中心点坐标
     */
    private val srcPoints: FloatArray = floatArrayOf(
        0f, 0f,
        bitmap.width.toFloat(), 0f,
        bitmap.width.toFloat(), bitmap.height.toFloat(),
        0f, bitmap.height.toFloat(),
        (bitmap.width / 2).toFloat(), (bitmap.height / 2).toFloat()
    )

    /**
     * Mapped copy of srcPoints in view coordinates; its center is the pivot for scale and rotate,
     * and that center uses integer division (width 101 gives 50).
     */
    private val dstPoints: FloatArray = srcPoints.clone()

    fun translate(dx: Float, dy: Float) {
        // Post-concatenated, so dx and dy are view pixels whatever the current scale or rotation.
        matrix.postTranslate(dx, dy)
        onMatrixChanged(matrix)
    }

    fun scale(sx: Float, sy: Float) {
        matrix.postScale(sx, sy, dstPoints[8], dstPoints[9])
        onMatrixChanged(matrix)
    }

    fun scale(sx: Float, sy: Float, px: Float, py: Float) {
        matrix.postScale(sx, sy, px, py)
        onMatrixChanged(matrix)
    }

    fun rotate(degrees: Float) {
        matrix.postRotate(degrees, dstPoints[8], dstPoints[9])
        onMatrixChanged(matrix)
    }

    open fun onMatrixChanged(matrix: Matrix) {
        // Overrides must call super, or hit testing, size and center keep stale corners.
        matrix.mapPoints(dstPoints, srcPoints)
    }

    @Throws(CloneNotSupportedException::class)
    override fun onAdd(manager: IStickerManager<*>) {
        // Re-adding to the same manager does nothing; adding to another before onRemove throws
        // IllegalStateException.
        if (this.manager != manager) {
            if (this.manager == null) {
                this.manager = manager
            } else {
                throw IllegalStateException("Already added")
            }
        }
    }

    override fun onRemove() {
        manager = null
    }

    override fun tryHit(x: Float, y: Float): Boolean {
        return inRect(x, y, dstPoints)
    }

    override fun onDraw(canvas: Canvas, paint: Paint) {
        canvas.drawBitmap(bitmap, matrix, paint)
    }

    override fun getSize(point: PointF) {
        // Width is the top edge and height the right edge, measured on mapped corners, so a 100x50
        // sticker rotated 90° still reports 100x50.
        point.set(
            sqrt(
                (dstPoints[0] - dstPoints[2]) * (dstPoints[0] - dstPoints[2])
                        + (dstPoints[1] - dstPoints[3]) * (dstPoints[1] - dstPoints[3])
            ),
            sqrt(
                (dstPoints[2] - dstPoints[4]) * (dstPoints[2] - dstPoints[4])
                        + (dstPoints[3] - dstPoints[5]) * (dstPoints[3] - dstPoints[5])
            )
        )
    }

    override fun getCenter(point: PointF) {
        point.set(dstPoints[8], dstPoints[9])
    }

    companion object {

        private fun crossProduct(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float): Float {
            // The sign tells which side of the line from point 1 to point 2 the third point lies
            // on; for edge (0,0)→(10,0) and point (5,5) it gives 10*5-5*0 = 50.
            return (x2 - x1) * (y3 - y1) - (x3 - x1) * (y2 - y1)
        }

        fun inRect(px: Float, py: Float, rect: FloatArray): Boolean {
            // Turns of 180° also pass this check; edges count as inside here.
            if (rect[1] == rect[3] && rect[5] == rect[7]) {
                //无旋转角度，则按长方形算
                val minX = minOf(rect[0], rect[2], rect[4], rect[6])
                val maxX = maxOf(rect[0], rect[2], rect[4], rect[6])
                val minY = minOf(rect[1], rect[3], rect[5], rect[7])
                val maxY = maxOf(rect[1], rect[3], rect[5], rect[7])
                return (minX <= px && px <= maxX && minY <= py && py <= maxY)
            } else {
                val a = crossProduct(rect[0], rect[1], rect[2], rect[3], px, py)
                val b = crossProduct(rect[2], rect[3], rect[4], rect[5], px, py)
                val c = crossProduct(rect[4], rect[5], rect[6], rect[7], px, py)
                val d = crossProduct(rect[6], rect[7], rect[0], rect[1], px, py)

                // Any winding works as long as all signs agree; a point exactly on an edge gives
                // zero and counts as outside.
                return if (a > 0 && b > 0 && c > 0 && d > 0 || a < 0 && b < 0 && c < 0 && d < 0) {
                    //在四条边的其中一侧
                    true
                } else {
                    false
                }
            }
        }

        fun calculateVector(event: MotionEvent, vector: PointF) {
            // Needs at least two pointers; the vector runs from pointer 1 to pointer 0.
            vector.set(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))
        }

        fun calculateDistance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
            return sqrt(
                (x1 - x2) * (x1 - x2)
                        + (y1 - y2) * (y1 - y2)
            )
        }

        fun calculateDistance(event: MotionEvent): Float {
            return calculateDistance(event.getX(0), event.getY(0), event.getX(1), event.getY(1))
        }

        /**
         * 当从向量图1主逆时针旋转到向量图2
         * 旋转的弧度计算公式：
         * atan2(Vector2.y, Vector2.x) - atan2(Vector1.y, Vector1.x)
         *
         * 若弧度转变成角度，得到的旋转角度和Matrix相同
         */
        fun calculateDegrees(lastVector: PointF, currentVector: PointF): Float {
            val v1 = atan2(lastVector.y, lastVector.x)
            val v2 = atan2(currentVector.y, currentVector.x)
            // Not normalized, so the result lies between -360 and 360; (1,0) to (0,1) gives 90.
            return Math.toDegrees(v2 - v1.toDouble()).toFloat()
        }

    }
}
