// Stand-in for the glasses/watch vendor SDK's byte helpers (com.dornerex.sdk.utils), not served:
// the packet CRC, hex conversion and the handshake's cipher and checksum.
package com.dornerex.sdk.utils

object BtUtils {

    /** CRC-16/CCITT (polynomial 0x1021, no reflection) of the first [length] bytes, from [seed]. */
    @JvmStatic
    fun getCrc(seed: Int, data: ByteArray, length: Int): Int {
        var crc = seed and 0xffff
        for (i in 0 until length) {
            crc = crc xor ((data[i].toInt() and 0xff) shl 8)
            repeat(8) {
                crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1
            }
            crc = crc and 0xffff
        }
        return crc
    }

    /** "0aFF" gives 0x0a, 0xff; null or an odd digit count gives what the whole pairs make. */
    @JvmStatic
    fun hexStringToByteArray(hex: String?): ByteArray {
        if (hex == null) return ByteArray(0)
        return ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    @JvmStatic
    fun bytesToHexString(bytes: ByteArray?): String =
        bytes?.joinToString("") { "%02x".format(it.toInt() and 0xff) } ?: ""

    /** The hex of the string's UTF-8 bytes: "AB" gives "4142". */
    @JvmStatic
    fun stringToHexString(text: String): String = bytesToHexString(text.toByteArray(Charsets.UTF_8))

    @JvmStatic
    fun intToHex(value: Int): String = Integer.toHexString(value)

    /** Each byte XOR the low, then the high byte of [key] in turn; the same call decrypts. */
    @JvmStatic
    fun encryptData(key: Int, data: ByteArray, length: Int): ByteArray =
        ByteArray(length) { (data[it].toInt() xor (key shr (8 * (it % 2)))).toByte() }

    /** The sum of the bytes that [hex] spells, AND 0xff, as two hex digits. */
    @JvmStatic
    fun getTheAccumulatedValueAnd(hex: String?): String =
        "%02x".format(hexStringToByteArray(hex).sumOf { it.toInt() and 0xff } and 0xff)
}
