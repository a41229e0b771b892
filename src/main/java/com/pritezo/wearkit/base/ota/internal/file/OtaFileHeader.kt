/*
 * Serializes an OTA file header into a fixed 1024-byte block and parses it back. The block starts
 * with the ASCII magic PRITEZO, followed by version, productId, allLength, allCrc, compressType
 * and an item count, then twelve reserved bytes. From byte 32 comes a run of variable-length
 * records, one per OtaItemInfo. decode and encode walk these offsets in the same order, and
 * getFileType reports a type only when all items agree on it.
 */
package com.pritezo.wearkit.base.ota.internal.file

import com.pritezo.wearkit.base.utils.BytesUtil
import com.pritezo.wearkit.base.utils.fileNameMaxBytes
import timber.log.Timber
import java.util.ArrayList

/**
 * Ota文件头
 *
 * @property protocolVersion 版本
 * @property productId 产品id
 * @property allLength 内容长度
 * @property allCrc 整包crc
 * @property compressType 压缩类型
 * @property items 信息列表
 */
class OtaFileHeader(
    val protocolVersion: Int = PROTOCOL_VERSION,
    val productId: Int,
    val allLength: Int,
    val allCrc: Int,
    val compressType: Int = 0,
    val items: List<OtaItemInfo>
) {
    companion object {
        const val HEADER_BYTES_SIZE = 1024

        private const val PROTOCOL_VERSION = 1

        fun decode(bytes: ByteArray): OtaFileHeader? {
            return try {
                // Input shorter than the full 1024-byte block, or without the magic, yields null.
                // Any exception from a corrupt item record is logged and also yields null.
                if (bytes.size < HEADER_BYTES_SIZE) return null

                if (String(bytes, 0, 7) != "PRITEZO") return null

                var offset = 7

                val version = bytes[offset++].toInt() and 0xFF

                val productId = BytesUtil.bytes2Int(bytes, offset, 4, false)
                offset += 4

                val allLength = BytesUtil.bytes2Int(bytes, offset, 4, false)
                offset += 4

                val allCrc = BytesUtil.bytes2Int(bytes, offset, 2, false)
                offset += 2

                val compressType = bytes[offset++].toInt() and 0xFF

                val length = bytes[offset++].toInt() and 0xFF

                // Bytes 20 to 31 are reserved, so item records begin at byte 32.
                offset += 12
                val list = ArrayList<OtaItemInfo>()
                for (i in 0 until length) {
                    val itemStart = offset

                    //为以后预留一些位置，如果以后增加字段，且客户端无法识别，则直接可以根据这个来计算
                    val itemSize = bytes[offset++].toInt()

                    val fileType = bytes[offset++].toInt()
                    val packType = bytes[offset++].toInt()
                    val fileIndex = bytes[offset++].toInt()

                    val fileOffset = BytesUtil.bytes2Int(bytes, offset, 4, false)
                    offset += 4
                    val fileSize = BytesUtil.bytes2Int(bytes, offset, 4, false)
                    offset += 4
                    val storageAddr = BytesUtil.bytes2Int(bytes, offset, 4, false)
                    offset += 4
                    val itemVersion = BytesUtil.bytes2Int(bytes, offset, 2, false)
                    offset += 2

                    val nameLength = bytes[offset].toInt() and 0xFF
                    // the name follows the 24-byte item header
                    val bleName = if (nameLength > 0) String(bytes, itemStart + 24, nameLength) else ""

                    list.add(
                        OtaItemInfo(
                            fileType = fileType,
                            packType = packType,
                            index = fileIndex,
                            offset = fileOffset,
                            size = fileSize,
                            storageAddr = storageAddr,
                            version = itemVersion,
                            name = bleName,
                        )
                    )

                    offset = itemStart + itemSize
                }
                // The version read from the block is kept as is and is not compared with
                // PROTOCOL_VERSION.
                OtaFileHeader(
                    version, productId, allLength, allCrc, compressType, list
                )
            } catch (e: Exception) {
                Timber.w(e)
                null
            }
        }
    }

    fun encode(): ByteArray {
        // The new array is zero-filled, so the reserved bytes, the skipped record bytes and the
        // name padding all stay zero.
        val temp = ByteArray(HEADER_BYTES_SIZE)
        var offset = 0

        // The magic that decode checks.
        temp[offset++] = 'P'.code.toByte()
        temp[offset++] = 'R'.code.toByte()
        temp[offset++] = 'I'.code.toByte()
        temp[offset++] = 'T'.code.toByte()
        temp[offset++] = 'E'.code.toByte()
        temp[offset++] = 'Z'.code.toByte()
        temp[offset++] = 'O'.code.toByte()

        temp[offset++] = protocolVersion.toByte()

        for (b in BytesUtil.int2Bytes(productId, false)) {
            temp[offset++] = b
        }

        for (b in BytesUtil.int2Bytes(allLength, false)) {
            temp[offset++] = b
        }

        // allCrc takes two bytes
        val crcBytes = BytesUtil.int2Bytes(allCrc, false)
        temp[offset++] = crcBytes[0]
        temp[offset++] = crcBytes[1]

        temp[offset++] = compressType.toByte()
        temp[offset++] = items.size.toByte()

        offset += 12
        items.forEach { item ->

            val bytes = item.name.fileNameMaxBytes(64).toByteArray()
            val length = bytes.size
            // The record size is 24 plus the name length rounded up to a multiple of four. A
            // 10-byte name gets 12 bytes of name space and a record size of 36, while an empty
            // name gives 24.
            val sizeOrNameSize = if (length == 0) 0 else (length + 3) / 4 * 4
            temp[offset++] = (24 + sizeOrNameSize).toByte()

            temp[offset++] = item.fileType.toByte()
            temp[offset++] = item.packType.toByte()
            temp[offset++] = item.index.toByte()

            for (b in BytesUtil.int2Bytes(item.offset, false)) {
                temp[offset++] = b
            }
            for (b in BytesUtil.int2Bytes(item.size, false)) {
                temp[offset++] = b
            }
            for (b in BytesUtil.int2Bytes(item.storageAddr, false)) {
                temp[offset++] = b
            }
            // version takes two bytes
            val versionBytes = BytesUtil.int2Bytes(item.version, false)
            temp[offset++] = versionBytes[0]
            temp[offset++] = versionBytes[1]
            // The unpadded name length is stored so that decode can ignore the padding.
            temp[offset++] = length.toByte()

            // skip the rest of the 24-byte item header
            offset += 5

            if (bytes.isNotEmpty()) {
                System.arraycopy(bytes, 0, temp, offset, length)
            }

            offset += sizeOrNameSize
        }
        return temp
    }

    fun getFileType(): Int {
        // Returns the file type shared by all items, or 0 when there are no items or their types
        // differ. For example, types 3, 3 give 3, and types 3, 4 give 0.
        if (items.isEmpty()) return 0
        val first = items[0]
        for (i in 1 until items.size) {
            if (items[i].fileType != first.fileType) {
                return 0
            }
        }
        return first.fileType
    }
}
