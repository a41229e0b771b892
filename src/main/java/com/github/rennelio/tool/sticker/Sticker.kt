/*
 * Adds an interactive frame to a bitmap sticker and turns touch events into translate,
 * corner-scale, pinch-scale and rotate calls on BaseSticker. When the sticker is focused, it draws
 * a padded border with a delete icon at the left-top corner and a scale icon at the right-bottom
 * corner. The StickerBorder corners are remapped in onMatrixChanged, so drawing and hit tests read
 * the transformed outline. onTouch keeps per-gesture state from ACTION_DOWN until ACTION_UP or
 * ACTION_CANCEL. It returns true only for a quick, still tap on the delete icon, which
 * StickerManager takes as a request to remove the sticker.
 */
package com.github.rennelio.tool.sticker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

@Suppress("unused")
open class Sticker(bitmap: Bitmap) : BaseSticker(bitmap) {
    /**
     * Padded outline of the bitmap: its points are set once in onAdd and remapped on every
     * onMatrixChanged, and the icon positions and hit tests all read from it.
     */
    private val border: StickerBorder = StickerBorder()
    /**
     * Vector between the two pointers at the previous two-finger event; the rotation angle is
     * measured from it to the current vector.
     */
    private val lastDoubleVector = PointF() //上一次的坐标
    /**
     * Scratch objects reused by drawing, hit tests and touch handling so no objects are allocated
     * per frame; their contents are only valid until the next call that fills them.
     */
    private val tempPath = Path()
    private val tempPoint = PointF()
    /**
     * Movement accumulated per axis (index 0 for x, 1 for y) by centerTranslate while the sticker
     * is held at the view centre.
     */
    private val fixCenterDistance = floatArrayOf(0f, 0f)

    override fun onAdd(manager: IStickerManager<*>) {
        super.onAdd(manager)
        border.init(bitmap, manager.config.borderPadding)
    }

    override fun onMatrixChanged(matrix: Matrix) {
        super.onMatrixChanged(matrix)
        border.updatePoints(matrix)
    }

    private fun isFocused(): Boolean {
        return manager?.stickerFocused == this
    }

    override fun tryHit(x: Float, y: Float): Boolean {
        if (isFocused()) {
            // Both icon squares stick out past the border corners, so they are added to the hit
            // area; this is what lets StickerManager.hitSticker keep focus when the user presses
            // an icon.
            return border.inRect(x, y) or inDeleteRect(x, y) or inScaleRect(x, y)
        }
        return super.tryHit(x, y)
    }

    override fun onDraw(canvas: Canvas, paint: Paint) {
        super.onDraw(canvas, paint)
        val config = manager?.config ?: return
        // The border and icons are drawn only on the focused sticker; the shared paint is left
        // with the stroke style, colour and width set here.
        if (isFocused()) {
            paint.style = Paint.Style.STROKE
            paint.color = config.borderColor
            paint.strokeWidth = config.borderStroke
            border.getPath(tempPath)
            canvas.drawPath(tempPath, paint)

            // Each icon is centred on its corner, e.g. a 48x48 delete bitmap at corner (100, 200)
            // is drawn from (76, 176).
            config.deleteBitmap?.let {
                border.getLeftTopPoint(tempPoint)
                canvas.drawBitmap(
                    it,
                    tempPoint.x - it.width / 2f,
                    tempPoint.y - it.height / 2f,
                    paint
                )
            }
            config.scaleBitmap?.let {
                border.getRightBottomPoint(tempPoint)
                canvas.drawBitmap(
                    it,
                    tempPoint.x - it.width / 2f,
                    tempPoint.y - it.height / 2f,
                    paint
                )
            }
        }
    }

    private fun inDeleteRect(x: Float, y: Float): Boolean {
        if (!isFocused()) {
            return false
        }
        val config = manager?.config ?: return false
        config.deleteBitmap?.let {
            border.getLeftTopPoint(tempPoint)
            // The hit area is the icon-sized square centred on the left-top corner, and it stays
            // axis-aligned even when the sticker is rotated.
            if ((x >= tempPoint.x - it.width / 2f) and (x <= tempPoint.x + it.width / 2f) and
                (y >= tempPoint.y - it.height / 2f) and (y <= tempPoint.y + it.height / 2f)
            ) {
                return true
            }
        }
        return false
    }

    private fun inScaleRect(x: Float, y: Float): Boolean {
        if (!isFocused()) {
            return false
        }
        val config = manager?.config ?: return false
        config.scaleBitmap?.let {
            border.getRightBottomPoint(tempPoint)
            if ((x >= tempPoint.x - it.width / 2f) and (x <= tempPoint.x + it.width / 2f) and
                (y >= tempPoint.y - it.height / 2f) and (y <= tempPoint.y + it.height / 2f)
            ) {
                return true
            }
        }
        return false
    }

    /**
     * MODE_SINGLE is set from ACTION_DOWN, MODE_MULTIPLE once a second pointer lands, and
     * MODE_NONE after reset.
     */
    private var mode = MODE_NONE
    private var startX = 0f
    private var startY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var lastDoubleDistance = 0f
    /**
     * Border size at the moment the scale icon was pressed; the corner-scale factor is computed
     * against it.
     */
    private var startBorderWidth = 0f
    private var startBorderHeight = 0f

    // scale, delete
    private var isScaleTap = false
    private var isDeleteTap = false
    /**
     * Press time on the delete icon, used by ACTION_UP to tell a tap from a hold.
     */
    private var deleteTapTime = 0L
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val config = manager?.config ?: return false
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                mode = MODE_SINGLE
                startX = event.x
                startY = event.y
                lastX = event.x
                lastY = event.y
                // Delete is tested first, so a press where both icons overlap counts as delete.
                if (inDeleteRect(event.x, event.y)) {
                    isDeleteTap = true
                    deleteTapTime = System.currentTimeMillis()
                } else if (inScaleRect(event.x, event.y)) {
                    isScaleTap = true
                    startBorderWidth = border.getWidth()
                    startBorderHeight = border.getHeight()
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // Only the second finger starts a pinch; further pointers leave the recorded
                // vector and distance unchanged.
                if (event.pointerCount == 2) {
                    mode = MODE_MULTIPLE
                    calculateVector(event, lastDoubleVector)
                    lastDoubleDistance = calculateDistance(event)
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (mode == MODE_SINGLE) {
                    val dx = event.x - lastX
                    val dy = event.y - lastY
                    if (isScaleTap) {
                        // The larger ratio wins. For example, width 200, height 100, dx 20 and dy
                        // 5 give max(1.1, 1.05) = 1.1. dx and dy are deltas since the previous
                        // move, while the denominators stay at the press-time size.
                        val scale = ((startBorderWidth + dx) / startBorderWidth).coerceAtLeast(
                            (startBorderHeight + dy) / startBorderHeight
                        )
                        border.getLeftTopPoint(tempPoint)
                        // The left-top border corner, where the delete icon sits, is passed to
                        // scale together with the factor.
                        scale(scale, scale, tempPoint.x, tempPoint.y)
                    } else if (config.isTranslateEnabled) {
                        val touchSlop = config.touchSlop.toFloat()
                        // v is the view where this sticker is attached
                        getCenter(tempPoint)
                        // Offsets of the sticker centre from the view centre; an axis within
                        // touchSlop of the centre is sent through centerTranslate for snapping.
                        val dxCenter = tempPoint.x - v.width / 2f
                        val dyCenter = tempPoint.y - v.height / 2f
                        val newDx = if (abs(dxCenter) < touchSlop) {
                            centerTranslate(dx, dxCenter, touchSlop, 0)
                        } else {
                            dx
                        }
                        val newDy = if (abs(dyCenter) < touchSlop) {
                            centerTranslate(dy, dyCenter, touchSlop, 1)
                        } else {
                            dy
                        }
                        translate(newDx, newDy)
                    }
                    // These are updated after every single-finger move, corner scaling included,
                    // so dx and dy are always per-event deltas.
                    lastX = event.x
                    lastY = event.y
                } else if (mode == MODE_MULTIPLE) {
                    if (event.pointerCount == 2) {
                        if (config.isScaleEnabled) {
                            val newDistance = calculateDistance(event)
                            // Ratio of successive finger spreads, e.g. 150 then 180 gives 1.2; the
                            // new distance is stored so the next move scales relative to this one.
                            val scale = newDistance / lastDoubleDistance
                            scale(scale, scale)
                            lastDoubleDistance = newDistance
                        }
                        if (config.isRotateEnabled) {
                            calculateVector(event, tempPoint)
                            // The angle between the previous and current finger vectors is
                            // applied, and the current vector becomes the baseline for the next
                            // move.
                            val rotate = calculateDegrees(lastDoubleVector, tempPoint)
                            rotate(rotate)
                            lastDoubleVector.set(tempPoint.x, tempPoint.y)
                        }
                    }
                }
            }
            MotionEvent.ACTION_CANCEL -> reset()
            MotionEvent.ACTION_UP -> {
                // Delete needs a press on the delete icon, a release within 500 ms and less than
                // touchSlop of travel on each axis. reset is skipped on this path because the
                // manager removes the sticker.
                if (isDeleteTap && System.currentTimeMillis() - deleteTapTime < 500 &&
                    abs(event.x - startX) < config.touchSlop &&
                    abs(event.y - startY) < config.touchSlop
                ) {
                    return true //return true to delete sticker
                }
                reset()
            }
        }
        return false
    }

    private fun reset() {
        isScaleTap = false
        isDeleteTap = false
        mode = MODE_NONE
    }

    /**
     * Returns the translation to apply on one axis while the centre is within maxCenterDistance of
     * the view centre. A move toward the centre snaps exactly onto it. A move away is held at 0
     * until the accumulated movement passes maxCenterDistance, and then it jumps by that amount.
     */
    private fun centerTranslate(
        translate: Float, deltaCenter: Float, maxCenterDistance: Float, axisIndex: Int
    ): Float {
        fixCenterDistance[axisIndex] += translate
        return if (translate > 0) {
            // Crossing case: with a slop of 16, a centre 10px left of the view centre and dx +4,
            // the method returns 10, so the centres line up and the accumulator restarts.
            if (deltaCenter < 0) {
                fixCenterDistance[axisIndex] = 0f
                -deltaCenter //fix the delta
            } else {
                // Hold case: once the centres line up, dx steps of +5 accumulate to 5, 10, 15 and
                // return 0; at 20 the method returns 16, which moves the centre out of the snap
                // range.
                if (fixCenterDistance[axisIndex] > maxCenterDistance) {
                    maxCenterDistance
                } else 0f
            }
        } else {
            // A zero translate also takes this branch.
            if (deltaCenter > 0) {
                fixCenterDistance[axisIndex] = 0f
                -deltaCenter //fix the delta
            } else {
                if (-fixCenterDistance[axisIndex] > maxCenterDistance) {
                    -maxCenterDistance
                } else 0f
            }
        }
    }

    companion object {
        private const val MODE_NONE = 0
        private const val MODE_SINGLE = 1 // single finger
        private const val MODE_MULTIPLE = 2 // two fingers
    }
}
