// Stand-in for the glasses/watch vendor SDK's received packet (com.dornerex.sdk.entity.MsgBean),
// not served: a packet as app.constants.CommandBuilder.buildPacket frames it, taken apart.
package com.dornerex.sdk.entity

import app.constants.CommandBuilder
import java.nio.ByteBuffer
import java.nio.ByteOrder

class MsgBean(
    /** The 16 header bytes. */
    val head: ByteArray,
    val cmdType: Byte,
    /** The packet id. */
    val cmdOrder: Int,
    /** The sub type, the command within [cmdType]. */
    val cmdId: Short,
    val divideType: Byte,
    val divideIndex: Int,
    val extra: Int,
    val crc: Int,
    val payload: ByteArray
) {
    companion object {
        const val HEADER_SIZE = 16

        /** Reads one packet: cmdType 1, id 1, subType 2, divide 2, length 2, extra 4, crc 4, payload. */
        @JvmStatic
        fun parse(packet: ByteArray): MsgBean {
            require(packet.size >= HEADER_SIZE) { "packet shorter than its header: ${packet.size}" }
            val buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
            val cmdType = buffer.get()
            val id = buffer.get().toInt() and 0xff
            val subType = buffer.short
            val divide = CommandBuilder.parseDivideInfo(byteArrayOf(buffer.get(), buffer.get()))
            val length = buffer.short.toInt() and 0xffff
            val extra = buffer.int
            val crc = buffer.int
            require(buffer.remaining() >= length) { "packet shorter than its length $length" }
            val payload = ByteArray(length).also { buffer.get(it) }
            return MsgBean(packet.copyOf(HEADER_SIZE), cmdType, id, subType, divide.flag,
                divide.sendCode.toInt(), extra, crc, payload)
        }
    }
}
