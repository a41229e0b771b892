package com.pritezo.aibuds.ai

import io.reactivex.rxjava3.core.Single

import java.io.File

/** AI 文生图能力抽象。 */
interface DialImageGenerator {
    /** 按文案与目标尺寸生成一张图片，返回图片文件。 */
    fun generate(text: String, width: Int, height: Int): Single<File>
}
