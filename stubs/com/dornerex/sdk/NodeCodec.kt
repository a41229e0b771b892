// Part of the stand-in for the glasses/watch vendor SDK (not served): how the data of the nodes
// that the SDK itself asks for reads, little-endian, a string as its UTF-8 length (1 byte) and
// bytes.
package com.dornerex.sdk

import com.base.sdk.entity.apps.WmLanguage
import com.base.sdk.entity.apps.WmMediaCountInfo
import com.base.sdk.entity.common.WmDeviceSDInfo
import com.base.sdk.entity.settings.WmDeviceInfo
import java.nio.ByteBuffer
import java.nio.ByteOrder

object NodeCodec {
    private fun wrap(data: ByteArray) = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)

    private fun ByteBuffer.string(): String {
        val bytes = ByteArray(get().toInt() and 0xff)
        get(bytes)
        return String(bytes, Charsets.UTF_8)
    }

    fun string(text: String): ByteArray {
        val bytes = text.toByteArray(Charsets.UTF_8)
        return byteArrayOf(bytes.size.toByte()) + bytes
    }

    /** Eight strings, eight ints, the build time. */
    @JvmStatic
    fun readDeviceInfo(data: ByteArray): WmDeviceInfo = wrap(data).run {
        val s = List(8) { string() }
        val n = List(8) { int }
        WmDeviceInfo(s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7],
            n[0], n[1], n[2], n[3], n[4], n[5], n[6], n[7], string())
    }

    /** Photos, videos, recordings, songs: an int each. */
    @JvmStatic
    fun readMediaCount(data: ByteArray): WmMediaCountInfo = wrap(data).run {
        WmMediaCountInfo(int, int, int, int)
    }

    /** Free and total bytes: a long each. */
    @JvmStatic
    fun readSDInfo(data: ByteArray): WmDeviceSDInfo = wrap(data).run { WmDeviceSDInfo(long, long) }

    /** A count, then for each language: 1 if it is the device's own, its tag, its name. */
    @JvmStatic
    fun readLanguages(data: ByteArray): List<WmLanguage> = wrap(data).run {
        List(get().toInt() and 0xff) {
            val current = get() == 1.toByte()
            WmLanguage(string(), string(), current)
        }
    }
}
