package com.pritezo.fitcloud.sdk.v2.protocol.group

import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import java.io.ByteArrayOutputStream

/**
 * Splits a list of items into packets of at most [packetSizeLimit] bytes. Each packet starts with
 * the total count of items sent (at most [maxNumber]) followed by as many encoded items as fit.
 */
abstract class PacketEncoder<T>(private val list: List<T>) {

    var packetSizeLimit: Int = 180
    var maxNumber: Int = Int.MAX_VALUE

    /** The bytes of the item at [index]. */
    abstract fun encode(index: Int, item: T): ByteArray

    abstract fun toPacket(bytes: ByteArray): FcProtocolPacket

    /** The packets with the number of items in each and the total count. */
    fun encode(): List<SplitPacket> {
        val items = list.take(maxNumber.coerceAtLeast(0))
        val total = items.size
        if (total == 0) {
            return listOf(SplitPacket(toPacket(byteArrayOf(0)), 1, 1))
        }
        val result = ArrayList<SplitPacket>()
        var buffer = ByteArrayOutputStream().apply { write(total) }
        var inPacket = 0
        items.forEachIndexed { index, item ->
            val bytes = encode(index, item)
            if (inPacket > 0 && buffer.size() + bytes.size > packetSizeLimit) {
                result.add(SplitPacket(toPacket(buffer.toByteArray()), inPacket, total))
                buffer = ByteArrayOutputStream().apply { write(total) }
                inPacket = 0
            }
            buffer.write(bytes)
            inPacket++
        }
        result.add(SplitPacket(toPacket(buffer.toByteArray()), inPacket, total))
        return result
    }
}
