package com.pritezo.wearkit.base.utils

import java.util.Locale

/**
 * Byte conversions for the device protocols. `bigEndian` tells the byte order of the multi-byte
 * values: true puts the most significant byte first.
 */
object BytesUtil {

    /**
     * Reads [length] bytes (at most 4) from [offset] as an unsigned value in an Int.
     */
    @JvmStatic
    @JvmOverloads
    fun bytes2Int(bytes: ByteArray, offset: Int, length: Int, bigEndian: Boolean = true): Int {
        return bytes2Long(bytes, offset, length, bigEndian).toInt()
    }

    /** The whole array (at most 4 bytes) as an Int. */
    @JvmStatic
    fun bytes2Int(bytes: ByteArray, bigEndian: Boolean): Int = bytes2Int(bytes, 0, bytes.size, bigEndian)

    /**
     * Reads [length] bytes (at most 8) from [offset] as an unsigned value in a Long.
     */
    @JvmStatic
    @JvmOverloads
    fun bytes2Long(bytes: ByteArray, offset: Int, length: Int, bigEndian: Boolean = true): Long {
        require(length in 0..8) { "length $length" }
        var value = 0L
        for (i in 0 until length) {
            val b = bytes[if (bigEndian) offset + i else offset + length - 1 - i].toLong() and 0xFF
            value = (value shl 8) or b
        }
        return value
    }

    /** The whole array (at most 8 bytes) as a Long. */
    @JvmStatic
    fun bytes2Long(bytes: ByteArray, bigEndian: Boolean): Long = bytes2Long(bytes, 0, bytes.size, bigEndian)

    /** Reads [length] bytes (at most 2) from [offset] as a signed Short. */
    @JvmStatic
    @JvmOverloads
    fun bytes2Short(bytes: ByteArray, offset: Int, length: Int, bigEndian: Boolean = true): Short {
        return bytes2Long(bytes, offset, length, bigEndian).toShort()
    }

    @JvmStatic
    @JvmOverloads
    fun int2Bytes(value: Int, bigEndian: Boolean = true): ByteArray = long2Bytes(value.toLong(), 4, bigEndian)

    @JvmStatic
    @JvmOverloads
    fun short2Bytes(value: Short, bigEndian: Boolean = true): ByteArray = long2Bytes(value.toLong(), 2, bigEndian)

    @JvmStatic
    @JvmOverloads
    fun long2Bytes(value: Long, bigEndian: Boolean = true): ByteArray = long2Bytes(value, 8, bigEndian)

    /** The lowest [length] bytes of [value]. */
    @JvmStatic
    fun long2Bytes(value: Long, length: Int, bigEndian: Boolean): ByteArray {
        val bytes = ByteArray(length)
        for (i in 0 until length) {
            val b = (value ushr (8 * i)).toByte()
            bytes[if (bigEndian) length - 1 - i else i] = b
        }
        return bytes
    }

    /** The IEEE 754 bits of [value]. */
    @JvmStatic
    @JvmOverloads
    fun float2Bytes(value: Float, bigEndian: Boolean = true): ByteArray = int2Bytes(value.toRawBits(), bigEndian)

    /** The arrays one after the other. */
    @JvmStatic
    fun merge(vararg arrays: ByteArray?): ByteArray {
        var size = 0
        for (a in arrays) size += a?.size ?: 0
        val result = ByteArray(size)
        var offset = 0
        for (a in arrays) {
            if (a == null) continue
            a.copyInto(result, offset)
            offset += a.size
        }
        return result
    }

    /** For logs: upper-case hex pairs separated by spaces, e.g. "0A FF"; null gives "". */
    @JvmStatic
    fun bytes2HexStr(bytes: ByteArray?): String = if (bytes == null) "" else bytes2HexStr(bytes, 0, bytes.size)

    @JvmStatic
    fun bytes2HexStr(bytes: ByteArray, offset: Int, length: Int): String {
        val end = minOf(bytes.size, offset + length)
        val sb = StringBuilder()
        for (i in offset until end) {
            if (i > offset) sb.append(' ')
            sb.append(String.format(Locale.US, "%02X", bytes[i].toInt() and 0xFF))
        }
        return sb.toString()
    }

    /** For storage: lower-case hex without separators, e.g. "0aff". */
    @JvmStatic
    fun internalBytes2HexStr(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) sb.append(String.format(Locale.US, "%02x", b.toInt() and 0xFF))
        return sb.toString()
    }

    /** The reverse of [internalBytes2HexStr]; null for text that is not whole hex pairs. */
    @JvmStatic
    fun internalHexStr2Bytes(hex: String): ByteArray? {
        if (hex.length % 2 != 0) return null
        val bytes = ByteArray(hex.length / 2)
        for (i in bytes.indices) {
            val hi = Character.digit(hex[2 * i], 16)
            val lo = Character.digit(hex[2 * i + 1], 16)
            if (hi < 0 || lo < 0) return null
            bytes[i] = ((hi shl 4) or lo).toByte()
        }
        return bytes
    }
}
