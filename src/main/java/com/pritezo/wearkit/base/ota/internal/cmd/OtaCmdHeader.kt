/*
 * Encodes and decodes the fixed 12-byte header of an OTA command. The layout is one command byte,
 * three reserved bytes, a four-byte offset, then two-byte crc and len fields, with each multi-byte
 * field read through BytesUtil with false. decode rejects input shorter than the header plus the
 * len bytes the header announces. encode writes the same layout back.
 */
package com.pritezo.wearkit.base.ota.internal.cmd

import com.pritezo.wearkit.base.utils.BytesUtil

data class OtaCmdHeader(
    val cmd: Int,
    val reserved: ByteArray = ByteArray(RESERVED_SIZE),
    val offset: Int = 0,
    val crc: Int = 0,
    val len: Int = 0
) {
    companion object {
        const val HEADER_SIZE = 12
        const val RESERVED_SIZE = 3

        fun decode(bytes: ByteArray): OtaCmdHeader? {
            if (bytes.size < HEADER_SIZE) return null
            var index = 0
            // Kotlin evaluates the arguments left to right, so ++index makes index 1 and reserved
            // is bytes 1 to 3. offset then starts at byte 4, crc at byte 8 and len at byte 10.
            // With len = 5, decode needs at least 17 bytes or it returns null.
            return OtaCmdHeader(
                bytes[index].toInt() and 0xFF,
                bytes.copyOfRange(++index, index + 3),
                BytesUtil.bytes2Int(bytes, index + 3, 4, false),
                BytesUtil.bytes2Int(bytes, index + 7, 2, false),
                BytesUtil.bytes2Int(bytes, index + 9, 2, false)
            ).run { if (bytes.size < HEADER_SIZE + len) null else this }
        }
    }

    init {
        // decode always passes exactly three reserved bytes; any other size throws here.
        if (reserved.size != RESERVED_SIZE) throw IllegalArgumentException()
    }

    fun setReservedFirstByte(value: Byte) {
        reserved[0] = value
    }

    /**
     * This is overridden because the generated data-class equality compares ByteArray fields by
     * reference. Here reserved is compared by content, so setReservedFirstByte changes the results
     * of both equals and hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as OtaCmdHeader

        if (cmd != other.cmd) return false
        if (!reserved.contentEquals(other.reserved)) return false
        if (offset != other.offset) return false
        if (crc != other.crc) return false
        if (len != other.len) return false

        return true
    }

    fun encode(): ByteArray {
        var index = 0
        val temp = ByteArray(HEADER_SIZE)
        temp[index++] = cmd.toByte()

        for (b in reserved) {
            temp[index++] = b
        }

        for (b in BytesUtil.int2Bytes(offset, false)) {
            temp[index++] = b
        }

        // crc and len take two bytes each
        val crcBytes = BytesUtil.int2Bytes(crc, false)
        temp[index++] = crcBytes[0]
        temp[index++] = crcBytes[1]

        val lenBytes = BytesUtil.int2Bytes(len, false)
        temp[index++] = lenBytes[0]
        temp[index++] = lenBytes[1]

        return temp
    }

    override fun hashCode(): Int {
        var result = cmd
        result = 31 * result + offset
        result = 31 * result + crc
        result = 31 * result + len
        result = 31 * result + reserved.contentHashCode()
        return result
    }
}
