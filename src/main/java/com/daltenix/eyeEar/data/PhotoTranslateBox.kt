package com.daltenix.eyeEar.data

/** 拍照翻译识别框 */
data class PhotoTranslateBox(
    val x: Int = 0,
    val y: Int = 0,
    val width: Int = 0,
    val height: Int = 0,
)
