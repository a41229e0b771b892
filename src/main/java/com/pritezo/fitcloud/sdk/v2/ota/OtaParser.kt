/*
 * Reads fields from an OTA image held as a byte array and loads such images from a Uri or a file.
 * The first 1024 bytes form the header and the rest the payload. Fields sit at fixed offsets and
 * are read little-endian, and 16-bit ones are masked to unsigned 0 to 65535.
 */
package com.pritezo.fitcloud.sdk.v2.ota

import android.content.Context
import android.net.Uri
import com.pritezo.fitcloud.sdk.v2.utils.ByteUtils
import java.io.File
import java.io.FileInputStream
import java.io.IOException

object OtaParser {

    fun readCount(ota: ByteArray): Int =
        ByteUtils.byteToShortLittle(ByteUtils.subBytes(ota, 20, 4)).toInt() and 0xFFFF

    /**
     * Reads the same bytes at 16 as readPackCount, but as a 4-byte int.
     */
    fun readOffset16(ota: ByteArray): Int =
        ByteUtils.bytes2IntLittle(ByteUtils.subBytes(ota, 16, 4))

    fun readOffset24(ota: ByteArray): Int =
        ByteUtils.bytes2IntLittle(ByteUtils.subBytes(ota, 24, 4))

    fun readVersion(ota: ByteArray): Int =
        ByteUtils.byteToShortLittle(ByteUtils.subBytes(ota, 10, 2)).toInt() and 0xFFFF

    fun readHeaderFlags(ota: ByteArray): Int =
        ByteUtils.byteToShortLittle(ByteUtils.subBytes(ota, 28, 2)).toInt() and 0xFFFF

    fun readHeaderCrc(ota: ByteArray): Int =
        ByteUtils.byteToShortLittle(ByteUtils.subBytes(ota, 30, 2)).toInt() and 0xFFFF

    fun readPackCount(ota: ByteArray): Int =
        ByteUtils.byteToShortLittle(ByteUtils.subBytes(ota, 16, 2)).toInt() and 0xFFFF

    fun getPayload(ota: ByteArray): ByteArray =
        ByteUtils.subBytes(ota, 1024, ota.size - 1024)

    fun getHeader(ota: ByteArray): ByteArray =
        ByteUtils.subBytes(ota, 0, 1024)

    fun readPackSize(ota: ByteArray): Int =
        ByteUtils.bytes2IntLittle(ByteUtils.subBytes(ota, 12, 4))

    /**
     * Returns the type byte shared by all items, or 0 if any differ. The count is the unsigned
     * byte at 19, and items start at 32 as a length byte followed by a type byte. Example: count
     * 2, with type 3 at both 33 and 49 and a length of 16, gives 3.
     */
    fun readUniformItemByte(ota: ByteArray): Int {
        val header = getHeader(ota)
        val count = header[19].toInt() and 0xFF
        var uniform: Byte = 0
        var offset = 32
        for (i in 0 until count) {
            if (offset + 1 >= header.size) break
            val itemSize = header[offset].toInt() and 0xFF
            val itemType = header[offset + 1]
            if (i == 0) {
                uniform = itemType
            } else if (uniform != itemType) {
                return 0
            }
            offset += itemSize
        }
        return uniform.toInt()
    }

    fun readBytesFromUri(uri: Uri, context: Context): ByteArray? {
        return context.contentResolver.openInputStream(uri)?.use { inputStream ->
            inputStream.readBytes()
        }
    }

    /**
     * Returns null after printing the trace on IOException, while readBytesFromUri returns null
     * only when no stream opens.
     */
    fun readBytesFromFile(file: File): ByteArray? {
        return try {
            val bytes = FileInputStream(file).use { inputStream ->
                inputStream.readBytes()
            }
            bytes
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

}
