/*
 * Decodes a byte array of tag-length-value entries into an AuthInfo holding key, license and
 * device strings, an area number and a zoom list. parse walks the entries in order, copies each
 * value out, and stores it in the field for its tag. It throws IllegalArgumentException when an
 * entry header or value runs past the end of the array.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file.map

import com.pritezo.wearkit.base.utils.BytesUtil

object OfflineMapAuthParser {

    const val TAG_KEY = 0x01
    const val TAG_LICENSE = 0x02
    const val TAG_DEVICE = 0x03
    const val TAG_AREA = 0x04
    const val TAG_ZOOM = 0x05

    data class AuthInfo(
        val key: String,
        val license: String,
        val device: String,
        val area: Int,
        val zoom: String?
    ) {
        fun hasDevice(): Boolean = device.isNotEmpty()
    }

    /**
     * Parses TLV entries: a 1-byte tag, a 2-byte length and the value bytes.
     */
    fun parse(info: ByteArray?): AuthInfo {
        // Null or empty input returns blank strings, area 0 and a null zoom instead of throwing.
        if (info == null || info.isEmpty()) {
            return AuthInfo("", "", "", 0, null)
        }

        var key = ""
        var license = ""
        var device = ""
        var area = 0
        var zoom: String? = null
        var offset = 0

        while (offset < info.size) {
            // Each entry needs 3 header bytes, so 2 stray trailing bytes throw here.
            if (offset + 3 > info.size) {
                throw IllegalArgumentException("Incomplete offline map auth TLV")
            }
            val tag = info[offset].toInt() and 0xFF
            offset += 1
            val length = BytesUtil.bytes2Int(info, offset, 2, true)
            if (length < 0) {
                throw IllegalArgumentException("Invalid offline map auth TLV length: $length")
            }
            offset += 2
            // valueEnd is exclusive; a zero length gives an empty value, which is accepted.
            val valueEnd = offset + length
            if (valueEnd > info.size) {
                throw IllegalArgumentException("Invalid offline map auth TLV length: $length")
            }
            val value = info.copyOfRange(offset, valueEnd)
            offset = valueEnd

            // Unknown tags are skipped, and a repeated tag overwrites the earlier value.
            when (tag) {
                TAG_KEY -> key = value.toString(Charsets.UTF_8)
                TAG_LICENSE -> license = value.toString(Charsets.UTF_8)
                TAG_DEVICE -> device = value.toString(Charsets.UTF_8)
                TAG_AREA -> {
                    if (value.isNotEmpty()) {
                        // Only the first byte is read, as unsigned, so area ranges from 0 to 255
                        // and any extra bytes are ignored.
                        area = (value[0].toInt() and 0xFF)
                    }
                }
                TAG_ZOOM -> {
                    if (value.isNotEmpty()) {
                        // Each byte becomes an unsigned decimal, so bytes 0x0A 0x10 give "10,16";
                        // an empty value leaves zoom null.
                        zoom = value.joinToString(",") { (it.toInt() and 0xFF).toString() }
                    }
                }
            }
        }

        return AuthInfo(
            key = key,
            license = license,
            device = device,
            area = area,
            zoom = zoom
        )
    }
}
