package com.pritezo.fitcloud.sdk.v2.model.config

/**
 * Builds the bytes of a [com.pritezo.fitcloud.sdk.v2.model.ByteConfig]: a copy of the given bytes
 * padded to [length], or zeros when none are given.
 */
abstract class ByteConfigBuilder(length: Int, bytes: ByteArray?) {
    protected val bytes: ByteArray = when {
        bytes == null -> ByteArray(length)
        bytes.size < length -> bytes.copyOf(length)
        else -> bytes.copyOf()
    }
}

/** Keeps a minute of the day within 0..1439. */
fun clampTime(time: Int): Int = time.coerceIn(0, 24 * 60 - 1)
