/*
 * Holds the size threshold, 4 * 1024 * 1024 = 4,194,304, at which compression starts.
 */
package com.pritezo.aibuds

object Const {

    // 压缩用常量
    const val NEED_COMPRESS_SIZE = 4 * 1024 * 1024 // 开始压缩限制大小

}
