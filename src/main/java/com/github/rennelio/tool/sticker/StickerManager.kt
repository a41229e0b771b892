/*
 * Holds the stickers, tracks the single focused one, and routes touches and drawing to them for
 * the attached view. Storage goes through the IStickerCollection methods, and the attached view is
 * invalidated after each add, remove or clear. Each finger press re-runs hit testing to choose the
 * focus. Every event then goes to the focused sticker, which is removed when its onTouch returns
 * true. Drawing paints stickers in collection order, can lift the focused one to the top, and adds
 * centre guide lines.
 */
package com.github.rennelio.tool.sticker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

abstract class StickerManager<T : Sticker>(context: Context) : IStickerManager<T>,
    IStickerCollection<T> {
    private var attachedView: View? = null
    override val config: IStickerManager.Config = IStickerManager.Config(context)
    override var stickerFocused: T? = null
    private val tempPoint = PointF() // 即为会使用到，因此仅需创建一次

    override fun attachView(view: View) {
        attachedView = view
    }

    override fun detachView() {
        attachedView = null
    }

    override fun addSticker(sticker: T) {
        collectionAdd(sticker)
        sticker.onAdd(this)
        // A newly added sticker takes focus, so its border and icons show at once.
        stickerFocused = sticker
        invalidate()
    }

    override fun removeSticker(sticker: T) {
        collectionRemove(sticker)
        sticker.onRemove()
        if (stickerFocused == sticker) {
            stickerFocused = null
        }
        invalidate()
    }

    override fun clearStickers() {
        collectionClear()
        stickerFocused = null
        invalidate()
    }

    final override fun stickersSize(): Int {
        return collectionSize()
    }

    final override fun stickersIterator(): Iterator<T> {
        return collectionIterator()
    }

    override fun onTouch(v: View, event: MotionEvent) {
        when (event.action and MotionEvent.ACTION_MASK) {
            // event.x and event.y are pointer 0's coordinates even on a second-finger press, so
            // pointer 1 is tried only when pointer 0 hits nothing.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                hitSticker(event.x, event.y)
                if (stickerFocused == null && event.pointerCount == 2) {
                    // 第一个点未选中,但是第二点落下时，这时应该选择第二个点
                    hitSticker(event.getX(1), event.getY(1))
                }
            }
        }
        // Every event, moves and ups included, goes to the sticker that the hit test above may
        // have just chosen.
        stickerFocused?.let {
            if (it.onTouch(v, event)) {
                removeSticker(it)
            }
        }
    }

    override fun onDraw(canvas: Canvas, paint: Paint) {
        for (sticker in collectionIterator()) {
            // With toFrontWhenFocused, the focused sticker is skipped here and drawn after all
            // others, so it appears on top.
            if (sticker == stickerFocused && config.toFrontWhenFocused) {
                continue
            }
            sticker.onDraw(canvas, paint)
        }
        stickerFocused?.let {
            if (config.toFrontWhenFocused) {
                it.onDraw(canvas, paint)
            }
            // Guides show within half the touch slop, e.g. a slop of 16 shows them when the centre
            // is within 8px of the canvas centre, while Sticker snaps within the full slop.
            val touchSlop = config.touchSlop / 2f
            val centerX = canvas.width / 2f
            val centerY = canvas.height / 2f
            it.getCenter(tempPoint)
            val isCenterX = abs(tempPoint.x - centerX) < touchSlop
            val isCenterY = abs(tempPoint.y - centerY) < touchSlop
            if (isCenterX or isCenterY) {
                paint.style = Paint.Style.STROKE
                paint.color = config.markLineColor
                paint.strokeWidth = config.markLineStroke
                // 绘制居中辅助线
                if (isCenterX) {
                    canvas.drawLine(centerX, 0f, centerX, canvas.height.toFloat(), paint)
                }
                if (isCenterY) {
                    canvas.drawLine(0f, centerY, canvas.width.toFloat(), centerY, paint)
                }
            }
        }
    }

    private fun hitSticker(x: Float, y: Float) {
        // The current focus is kept when the point hits it, icons included; otherwise focus is
        // cleared and the topmost sticker that is hit, if any, takes it.
        stickerFocused?.let {
            if (it.tryHit(x, y)) {
                return
            }
        }
        stickerFocused = null
        // 从最上层开始查找被点中的Sticker
        for (sticker in collectionDescendingIterator()) {
            if (sticker.tryHit(x, y)) {
                stickerFocused = sticker
                break
            }
        }
    }

    private fun invalidate() {
        attachedView?.invalidate()
    }
}
