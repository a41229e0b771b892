/*
 * Keeps the four corners of a sticker's padded bitmap rectangle, together with their positions
 * after the sticker's matrix, so a transformed sticker can be outlined, measured and hit-tested.
 * init must run before any other method because the others read lateinit arrays. updatePoints
 * refreshes dstPoints from the unchanged srcPoints.
 */
package com.github.rennelio.tool.sticker

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.PointF

/**
 * 给Sticker添加边框，方便对Sticker一些操作。
 */
class StickerBorder {
    private lateinit var srcPoints: FloatArray
    private lateinit var dstPoints: FloatArray

    /**
     * 初始化 [srcPoints] 和 [dstPoints], 每个Sticker只需初始化一次
     */
    fun init(bitmap: Bitmap, padding: Int) {
        // Later calls return early, so the bitmap size and padding from the first call stay in
        // effect.
        if (::srcPoints.isInitialized) return
        // The corners are stored as x,y pairs in the order left-top, right-top, right-bottom,
        // left-bottom. For example, a 100x50 bitmap with padding 10 gives (-10,-10), (110,-10),
        // (110,60), (-10,60).
        srcPoints = floatArrayOf(
            -padding.toFloat(), -padding.toFloat(),
            bitmap.width + padding.toFloat(), -padding.toFloat(),
            bitmap.width + padding.toFloat(), bitmap.height + padding.toFloat(),
            -padding.toFloat(), bitmap.height + padding.toFloat()
        )
        dstPoints = srcPoints.clone()
    }

    /**
     * 将Sticker的矩阵对边框生效
     */
    fun updatePoints(matrix: Matrix) {
        matrix.mapPoints(dstPoints, srcPoints)
    }

    /**
     * 构建一个Path，按照Sticker经过translate,scale,rotate后的大小
     */
    fun getPath(path: Path) {
        path.reset()
        path.moveTo(dstPoints[0], dstPoints[1])
        path.lineTo(dstPoints[2], dstPoints[3])
        path.lineTo(dstPoints[4], dstPoints[5])
        path.lineTo(dstPoints[6], dstPoints[7])
        path.close()
    }

    /**
     * @return sticker当前的宽度
     */
    fun getWidth(): Float {
        // Length of the transformed top edge, padding included, so it stays correct under
        // rotation; it is 120 for the example above before any scaling.
        return BaseSticker.calculateDistance(
            dstPoints[0], dstPoints[1],
            dstPoints[2], dstPoints[3]
        )
    }

    /**
     * @return sticker当前的高度
     */
    fun getHeight(): Float {
        return BaseSticker.calculateDistance(
            dstPoints[2], dstPoints[3],
            dstPoints[4], dstPoints[5]
        )
    }

    /**
     * 执行完translate,scale,rotate后，获取Sticker左上角的坐标
     */
    fun getLeftTopPoint(point: PointF) {
        // Indexed assignment on a PointF calls set(x, y), which copies in the first corner pair.
        point[dstPoints[0]] = dstPoints[1]
    }

    /**
     * 执行完translate,scale,rotate后，获取Sticker右下角的坐标
     */
    fun getRightBottomPoint(point: PointF) {
        point[dstPoints[4]] = dstPoints[5]
    }

    /**
     * 判断点击是否在Sticker中
     */
    fun inRect(x: Float, y: Float): Boolean {
        return BaseSticker.inRect(x, y, dstPoints)
    }
}
