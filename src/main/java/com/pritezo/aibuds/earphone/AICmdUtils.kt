package com.pritezo.aibuds.earphone

/**
 * The frames that travel beside the device manager's own: 0x55 0xAA, a type byte and a two-byte
 * big-endian length, then the data; AI frames end with 0xA5 0x5A, pay-certification frames have
 * no tail.
 */
object AICmdUtils {
    const val TYPE_AI: Byte = 0x01
    const val TYPE_PAY_AUTH: Byte = 0x02
    const val HEAD_SIZE = 5

    fun isAICmd(packet: ByteArray): Boolean = isFrame(packet, TYPE_AI) && packet.size >= HEAD_SIZE + 2

    fun isPayAuthCmd(packet: ByteArray): Boolean = isFrame(packet, TYPE_PAY_AUTH)

    fun assembleAICmd(data: ByteArray): ByteArray =
        byteArrayOf(0x55, 0xAA.toByte(), TYPE_AI, (data.size shr 8).toByte(), data.size.toByte()) + data +
            byteArrayOf(0xA5.toByte(), 0x5A)

    /** The whole length of the frame that starts the buffer, or -1 when it isn't one of these. */
    fun frameLength(buffer: ByteArray, size: Int): Int {
        if (size < HEAD_SIZE || buffer[0] != 0x55.toByte() || buffer[1] != 0xAA.toByte()) return -1
        val length = ((buffer[3].toInt() and 0xFF) shl 8) or (buffer[4].toInt() and 0xFF)
        return HEAD_SIZE + length + if (buffer[2] == TYPE_AI) 2 else 0
    }

    private fun isFrame(packet: ByteArray, type: Byte) =
        packet.size >= HEAD_SIZE && packet[0] == 0x55.toByte() && packet[1] == 0xAA.toByte() && packet[2] == type
}
