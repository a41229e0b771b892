package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket

/** The laser state of an answer: its first two bytes (see [FirstTwoBytesParser]). */
internal fun FcProtocolPacket.unpackFirstBytesLaser(): Pair<Int, Int> {
    return FirstTwoBytesParser.apply(keyData ?: throw FcFormatException(this))
}

/** The laser state the watch reports in one byte: the mode in the high half, the level in the low half. */
internal fun Byte.unpackFirstByteLaser(): Pair<Int, Int> = Pair(toInt() shr 4 and 0x0F, toInt() and 0x0F)
