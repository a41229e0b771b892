package com.pritezo.fitcloud.sdk.v2.model

import com.pritezo.fitcloud.sdk.v2.model.config.clampTime

/** Reads a minute of the day that the device stores in two bytes (see [ByteConfig.encode]). */
object FcLevelCodec {
    fun decodeLevel(value: Int): Int = clampTime(value)
}
