/*
 * Computes 16-bit CRCs over byte ranges in two bit orders. The table path (calcCrc16, updateCrc16,
 * checkCRC) takes each byte low bit first with the reflected polynomial and can be chained by
 * passing an earlier result as the seed. calcCrc16Buypass shifts high bit first with 0x8005 from a
 * zero start.
 */
package com.pritezo.wearkit.base.utils

object CRCUtil {

    /** The table of the reflected CRC-16 (polynomial 0x8005, taken low-order bit first: 0xA001). */
    private val CRC16_TABLE = IntArray(256) { i ->
        var crc = i
        // Each entry is its index run through eight reflected shift-and-xor steps, so updateCrc16
        // handles a whole byte with one lookup.
        repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1 }
        crc
    }

    fun calcCrc16(crcInput: Int, buffer: ByteArray, offset: Int = 0, len: Int = buffer.size - offset): Int {
        var crc = crcInput
        val end = offset + len
        for (i in offset until end) {
            crc = updateCrc16(crc, buffer[i])
        }
        return crc
    }

    fun calcCrc16(buffer: ByteArray, offset: Int = 0, len: Int = buffer.size - offset): Int {
        return calcCrc16(0, buffer, offset, len)
    }

    fun calcCrc16Buypass(buffer: ByteArray, offset: Int = 0, len: Int = buffer.size - offset): Int {
        if (offset < 0 || len < 0 || offset + len > buffer.size) {
            throw IllegalArgumentException("CRC range out of bounds")
        }

        var crc = 0
        val end = offset + len
        for (i in offset until end) {
            crc = crc xor ((buffer[i].toInt() and 0xFF) shl 8)
            for (bit in 0 until 8) {
                crc = if (crc and 0x8000 != 0) {
                    ((crc shl 1) xor 0x8005) and 0xFFFF
                } else {
                    (crc shl 1) and 0xFFFF
                }
            }
        }
        return crc
    }

    fun updateCrc16(crc: Int, data: Byte): Int {
        // Only the low eight bits of crc xor data index the table, so a negative byte's sign
        // extension does not matter.
        return (crc shr 8) xor CRC16_TABLE[(crc xor data.toInt()) and 0xff]
    }

    /**
     * @param exceptCrc except crc value
     * @return is crc correct?
     */
    fun checkCRC(data: ByteArray, exceptCrc: Int): Boolean {
        return calcCrc16(data) == exceptCrc
    }

}
