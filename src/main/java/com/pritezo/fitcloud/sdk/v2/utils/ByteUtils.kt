package com.pritezo.fitcloud.sdk.v2.utils

/** Little-endian conversions and byte array pieces. */
object ByteUtils {

    /** The first two bytes as a little-endian short. */
    fun byteToShortLittle(bytes: ByteArray): Short {
        val low = if (bytes.isNotEmpty()) bytes[0].toInt() and 0xFF else 0
        val high = if (bytes.size > 1) bytes[1].toInt() and 0xFF else 0
        return ((high shl 8) or low).toShort()
    }

    /** The first four bytes as a little-endian int. */
    fun bytes2IntLittle(bytes: ByteArray): Int {
        var value = 0
        for (i in 0 until minOf(4, bytes.size)) {
            value = value or ((bytes[i].toInt() and 0xFF) shl (8 * i))
        }
        return value
    }

    fun shortToByteLittle(value: Short): ByteArray {
        val v = value.toInt()
        return byteArrayOf((v and 0xFF).toByte(), (v shr 8 and 0xFF).toByte())
    }

    fun intToByteLittle(value: Int): ByteArray {
        return byteArrayOf(
            (value and 0xFF).toByte(),
            (value shr 8 and 0xFF).toByte(),
            (value shr 16 and 0xFF).toByte(),
            (value shr 24 and 0xFF).toByte(),
        )
    }

    fun bytesMerger(first: ByteArray, second: ByteArray): ByteArray = first + second

    /** [count] bytes of [src] from [begin]; bytes beyond its end read as 0. */
    fun subBytes(src: ByteArray, begin: Int, count: Int): ByteArray {
        val result = ByteArray(maxOf(0, count))
        val available = (src.size - begin).coerceIn(0, result.size)
        if (begin >= 0 && available > 0) System.arraycopy(src, begin, result, 0, available)
        return result
    }
}
