package com.pritezo.aikit.pritezo.internal

/** 转写的 `source` 取值：`live`=实录 / `file`=文件。 */
internal object TranscribeSource {
    /**
     * These strings are sent as the protocol's source value, so their spelling must stay fixed.
     */
    const val LIVE = "live"
    const val FILE = "file"
}
