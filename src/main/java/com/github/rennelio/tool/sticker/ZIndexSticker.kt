package com.github.rennelio.tool.sticker

import android.graphics.Bitmap

/**
 * 拥有一个绘制层级的Sticker
 */
open class ZIndexSticker(val zIndex: Int, bitmap: Bitmap) : Sticker(bitmap)
