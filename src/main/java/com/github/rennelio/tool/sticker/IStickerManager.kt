/*
 * Contract for the owner of a sticker list: it adds, removes and iterates stickers, binds to a
 * view, routes that view's touches, and draws the stickers while marking the focused one. Config
 * holds the shared settings.
 */
package com.github.rennelio.tool.sticker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

/**
 * 贴纸管理者
 */
interface IStickerManager<T : ISticker> {

    @Throws(CloneNotSupportedException::class)
    fun addSticker(sticker: T)

    fun removeSticker(sticker: T)

    fun clearStickers()

    fun stickersIterator(): Iterator<T>

    fun stickersSize(): Int

    /**
     * 标记当前管理的贴纸已经依附到某个View
     */
    fun attachView(view: View)

    /**
     * 当前管理的贴纸已从依附View中解绑
     */
    fun detachView()

    fun onTouch(v: View, event: MotionEvent)

    /**
     * [onDraw] 根据本方法返回对象确定贴纸是否聚焦，以此标识是否绘制焦点的辅助信息
     */
    var stickerFocused: T?

    fun onDraw(canvas: Canvas, paint: Paint)

    val config: Config

    class Config(context: Context) {
        /**
         * Read once at construction from the context's ViewConfiguration.
         */
        internal val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

        var isTranslateEnabled = true

        var isScaleEnabled = true

        /**
         * Rotation starts off while translate and scale start on.
         */
        var isRotateEnabled = false

        //贴纸聚焦时引导线的颜色和粗细
        var markLineColor = 0xff000000.toInt()
        var markLineStroke = 3f

        //贴纸聚焦时矩形边框的内边距、颜色和粗细
        var borderPadding = 32
        /**
         * Colors are packed ARGB ints: opaque black for the mark line above and opaque white for
         * the border.
         */
        var borderColor = 0xffffffff.toInt()
        var borderStroke = 2f

        var deleteBitmap: Bitmap? = null

        var scaleBitmap: Bitmap? = null

        /**
         * 贴纸聚焦（点击）后是否需要绘制到最前面
         */
        var toFrontWhenFocused: Boolean = true
    }
}
