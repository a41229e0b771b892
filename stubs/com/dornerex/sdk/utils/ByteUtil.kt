// Stand-in for the glasses/watch vendor SDK's byte helper (com.dornerex.sdk.utils), not served.
package com.dornerex.sdk.utils

object ByteUtil {
    /** Four bytes, low byte first. */
    @JvmStatic
    fun bytesToInt(bytes: ByteArray): Int =
        (bytes[0].toInt() and 0xff) or ((bytes[1].toInt() and 0xff) shl 8) or
            ((bytes[2].toInt() and 0xff) shl 16) or ((bytes[3].toInt() and 0xff) shl 24)
}
