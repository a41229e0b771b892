/*
 * Contract for one sticker: a manager adds and removes it, sends touches through tryHit and then
 * onTouch, and has it draw itself and report its size and center.
 */
package com.github.rennelio.tool.sticker

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.view.MotionEvent
import android.view.View

interface ISticker {

    /**
     * 当贴纸需要公用资源时，得clone一份本身
     */
    @Throws(CloneNotSupportedException::class)
    fun onAdd(manager: IStickerManager<*>)

    fun onRemove()

    /**
     * 触摸是否操作本贴纸
     * @return true 说明需要处理本次触摸事件，可能不会提交给其它贴纸处理
     */
    fun tryHit(x: Float, y: Float): Boolean

    /**
     * 若[tryHit]点亮，本接口才会被调用
     */
    fun onTouch(v: View, event: MotionEvent): Boolean

    fun onDraw(canvas: Canvas, paint: Paint)

    /**
     * Writes into the caller's point instead of returning a new one.
     */
    fun getSize(point: PointF)

    fun getCenter(point: PointF)

}
