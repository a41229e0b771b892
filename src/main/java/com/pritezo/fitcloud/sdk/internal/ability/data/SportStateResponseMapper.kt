/*
 * Turns a response packet's key data into a pair of sport mode and data length.
 */
package com.pritezo.fitcloud.sdk.internal.ability.data

import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import io.reactivex.rxjava3.functions.Function

internal object SportStateResponseMapper : Function<FcProtocolPacket, Pair<Int, Int>> {

    override fun apply(response: FcProtocolPacket): Pair<Int, Int> {
        return parseSportState(response)
    }

    private fun parseSportState(packet: FcProtocolPacket): Pair<Int, Int> {
        val data = packet.keyData
        // Missing or short key data yields (0, 0) instead of an error.
        if (data == null || data.size < 3) {
            return Pair(0, 0)
        }
        val sportMode = data[2].toInt() and 0xFF
        // Bytes 0–1 hold a big-endian unsigned length and byte 2 the mode; for example, key data
        // 01 2C 03 gives (3, 300).
        val dataLength = ((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF)
        return Pair(sportMode, dataLength)
    }
}
