/*
 * Holds three unsigned byte values and converts them from and to a three-byte array.
 */
package com.pritezo.fitcloud.sdk.v2.features

class ByteTriple(val first: Int, val second: Int = 0, val third: Int = 0) {

    companion object {

        const val MAX_BYTE_VALUE = 0xFF

        const val KIND_ZERO = 0x00
        const val KIND_ONE = 0x01
        const val KIND_TWO = 0x02
        const val KIND_THREE = 0x03

        const val LEVEL_ONE = 0x01
        const val LEVEL_TWO = 0x02
        const val LEVEL_THREE = 0x03

        /**
         * Bytes are masked to 0..255. A missing first byte defaults to 0xFF and missing others to
         * 0, so [0x81] parses to (129, 0, 0) and null to (255, 0, 0).
         */
        fun parse(bytes: ByteArray?): ByteTriple {
            val first = bytes?.getOrNull(0)?.toInt()
            val second = bytes?.getOrNull(1)?.toInt()
            val third = bytes?.getOrNull(2)?.toInt()
            return ByteTriple(
                first?.and(0xFF) ?: MAX_BYTE_VALUE,
                second?.and(0xFF) ?: 0,
                third?.and(0xFF) ?: 0
            )
        }
    }

    /** The state a triple reports (its first value), e.g. the AI chat state of an earphone. */
    val state: Int get() = first

    fun toBytes(): ByteArray {
        // toByte keeps only the low eight bits, so 256 encodes as 0.
        return byteArrayOf(first.toByte(), second.toByte(), third.toByte())
    }
}
