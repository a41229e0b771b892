package com.pritezo.fitcloud.sdk.internal.protocol

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.wearkit.base.utils.CRCUtil

/**
 * The framing of the watch link. Each frame starts with an 8-byte header:
 * ```
 * 0xAB | flags | length (2, big-endian) | CRC-16 of the payload (2) | sequence (2)
 * ```
 * A data frame's payload is one command: cmdId, version 0, keyId, key length (2, big-endian, low
 * 9 bits) and the key value, so a packet with n value bytes makes a frame of 8 + 5 + n bytes. An
 * acknowledgement is a header alone with [FLAG_ACK] (and [FLAG_ERROR] for a rejected frame) and the
 * sequence of the frame it answers. A frame longer than one write is sent in consecutive pieces.
 */
internal object FcPacketFrame {

    const val MAGIC: Byte = 0xAB.toByte()
    const val HEADER_SIZE = 8
    const val COMMAND_HEADER_SIZE = 5
    const val FLAG_ACK = 0x10
    const val FLAG_ERROR = 0x20
    private const val MAX_KEY_LENGTH = 0x1FF

    class Frame(val flags: Int, val sequence: Int, val payload: ByteArray) {
        val isAck: Boolean get() = flags and FLAG_ACK != 0
        val isError: Boolean get() = flags and FLAG_ERROR != 0
    }

    fun encode(packet: FcProtocolPacket, sequence: Int): ByteArray {
        val value = packet.keyData ?: ByteArray(0)
        require(value.size <= MAX_KEY_LENGTH) { "key value too long:${value.size}" }
        val payload = ByteArray(COMMAND_HEADER_SIZE + value.size)
        payload[0] = packet.cmdId
        payload[1] = 0
        payload[2] = packet.keyId
        payload[3] = (value.size shr 8 and 0x01).toByte()
        payload[4] = (value.size and 0xFF).toByte()
        System.arraycopy(value, 0, payload, COMMAND_HEADER_SIZE, value.size)
        return header(0, sequence, payload) + payload
    }

    fun ack(error: Boolean, sequence: Int): ByteArray {
        val flags = if (error) FLAG_ACK or FLAG_ERROR else FLAG_ACK
        return header(flags, sequence, ByteArray(0))
    }

    private fun header(flags: Int, sequence: Int, payload: ByteArray): ByteArray {
        val crc = CRCUtil.calcCrc16(payload)
        return byteArrayOf(
            MAGIC, flags.toByte(),
            (payload.size shr 8).toByte(), payload.size.toByte(),
            (crc shr 8).toByte(), crc.toByte(),
            (sequence shr 8).toByte(), sequence.toByte(),
        )
    }

    /** Reads the command of a data frame's payload; a payload shorter than it claims is malformed. */
    fun decode(payload: ByteArray): FcProtocolPacket {
        if (payload.size < COMMAND_HEADER_SIZE) {
            throw FcFormatException("command too short:${payload.size}")
        }
        val length = ((payload[3].toInt() and 0x01) shl 8) or (payload[4].toInt() and 0xFF)
        if (payload.size < COMMAND_HEADER_SIZE + length) {
            throw FcFormatException("key length $length beyond ${payload.size}")
        }
        val value = if (length == 0) null else payload.copyOfRange(COMMAND_HEADER_SIZE, COMMAND_HEADER_SIZE + length)
        return FcProtocolPacket(payload[0], payload[2], value)
    }

    /**
     * Gathers the pieces of incoming frames. Bytes before a header are skipped; a frame whose
     * CRC does not match its payload is dropped.
     */
    class Assembler {
        private var buffer = ByteArray(0)

        /** Adds one notification; returns the frames it completed. */
        fun feed(bytes: ByteArray): List<Frame> {
            buffer += bytes
            val frames = ArrayList<Frame>(1)
            while (true) {
                val start = buffer.indexOf(MAGIC)
                if (start < 0) {
                    buffer = ByteArray(0)
                    break
                }
                if (start > 0) buffer = buffer.copyOfRange(start, buffer.size)
                if (buffer.size < HEADER_SIZE) break
                val length = ((buffer[2].toInt() and 0xFF) shl 8) or (buffer[3].toInt() and 0xFF)
                if (buffer.size < HEADER_SIZE + length) break
                val payload = buffer.copyOfRange(HEADER_SIZE, HEADER_SIZE + length)
                val crc = ((buffer[4].toInt() and 0xFF) shl 8) or (buffer[5].toInt() and 0xFF)
                val sequence = ((buffer[6].toInt() and 0xFF) shl 8) or (buffer[7].toInt() and 0xFF)
                if (CRCUtil.calcCrc16(payload) == crc) {
                    frames.add(Frame(buffer[1].toInt() and 0xFF, sequence, payload))
                    buffer = buffer.copyOfRange(HEADER_SIZE + length, buffer.size)
                } else {
                    // Not a frame after all: look for the next header after this byte.
                    buffer = buffer.copyOfRange(1, buffer.size)
                }
            }
            return frames
        }

        fun reset() {
            buffer = ByteArray(0)
        }
    }
}
