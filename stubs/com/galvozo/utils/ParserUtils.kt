// Stand-in for the galvozo utilities (vendor SDK, not served): byte formatting.
package com.galvozo.utils

object ParserUtils {
    @JvmStatic
    fun bytesToHex(data: ByteArray?, withSpace: Boolean): String =
        data?.joinToString(if (withSpace) " " else "") { "%02X".format(it) } ?: ""
}
