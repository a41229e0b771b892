/*
 * Reads a reply's first key-data byte as an unsigned value from 0 to 255, so byte -1 becomes 255;
 * sendItems uses it as the 8/7 result without checking it for zero.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import io.reactivex.rxjava3.functions.Function

internal class FirstByteMapper : Function<FcProtocolPacket, Int> {
    companion object {
        val instance = FirstByteMapper()
    }

    override fun apply(t: FcProtocolPacket): Int {
        val keyDataNotNull = t.keyData

        // Null or empty key data has no byte to read and fails with FcFormatException carrying the
        // packet.
        if (keyDataNotNull == null || keyDataNotNull.isEmpty()) {
            throw FcFormatException(t)
        }

        return keyDataNotNull.get(0).toInt() and 0xFF
    }
}
