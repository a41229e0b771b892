/*
 * Computes the Ogg page checksum, a CRC-32 over the page header and then the body. It is
 * MSB-first, uses polynomial 0x04C11DB7, starts at 0 and applies no final XOR. The 256-entry
 * lookup table is built lazily on first use.
 */
package com.pritezo.wearkit.abmate.internal.ability.base.live

internal object OggCrc {

    private val table: IntArray by lazy { buildTable() }

    fun checksum(header: ByteArray, headerOffset: Int, headerLength: Int, body: ByteArray): Int {
        var crc = 0
        for (index in 0 until headerLength) {
            // Bytes 22..25 hold the page checksum itself and count as zero
            val value = if (index in 22..25) 0 else header[headerOffset + index].toInt() and 0xFF
            // The top byte of crc XOR the input byte selects the table entry; the rest of crc
            // shifts up one byte.
            crc = (crc shl 8) xor table[((crc ushr 24) xor value) and 0xFF]
        }
        for (element in body) {
            crc = (crc shl 8) xor table[((crc ushr 24) xor (element.toInt() and 0xFF)) and 0xFF]
        }
        return crc
    }

    private fun buildTable(): IntArray {
        val table = IntArray(256)
        for (i in 0 until 256) {
            // Example: i=1 starts as 0x01000000. After seven plain shifts it is 0x80000000, so the
            // eighth round XORs in the polynomial, giving table[1] = 0x04C11DB7.
            var value = i shl 24
            repeat(8) {
                value = if (value and 0x80000000.toInt() != 0) {
                    (value shl 1) xor 0x04C11DB7
                } else {
                    value shl 1
                }
            }
            table[i] = value
        }
        return table
    }
}
