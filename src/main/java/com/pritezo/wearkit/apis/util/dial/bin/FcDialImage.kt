/*
 * Represents one image of a dial file as metadata plus its raw bytes, and converts it to and from
 * a 12-byte little-endian index record. encodeIndex writes only the record and takes the data
 * address from the caller, so placing the data is left to the caller. decodeIndex reads a record
 * into the plain Index. decode also copies the image bytes from that address up to an end the
 * caller supplies. ColorType and CompressType hold the codes that encodeIndex accepts.
 */
package com.pritezo.wearkit.apis.util.dial.bin

import java.nio.ByteBuffer
import java.nio.ByteOrder

class FcDialImage(
    val id: Int,
    val colorType: Int,
    val compressType: Int,
    val width: Int,
    val height: Int,
    val data: ByteArray
) {

    /**
     * 图片索引，12 字节小端:
     * 2 id (uint16)
     * 1 colorType
     * 1 compressType
     * 2 width
     * 2 height
     * 4 dataAddress
     */
    fun encodeIndex(dataAddress: Int): ByteArray {
        require(id in 0..65535) { "image id 超出 uint16" }
        require(ColorType.contains(colorType)) { "colorType 越界:$colorType" }
        require(CompressType.contains(compressType)) { "compressType 越界:$compressType" }
        // A width or height of zero passes this check. Values up to 65535 fit the unsigned 16-bit
        // fields.
        require(width in 0..65535 && height in 0..65535) { "宽高越界:$width * $height" }
        require(data.isNotEmpty()) { "图片数据为空" }
        require(dataAddress >= 0) { "dataAddress 无效" }

        val buffer = ByteBuffer.allocate(IMAGE_INFO_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        // For example, id 0x0102 is written as 02 01.
        buffer.putShort(id.toShort())
        buffer.put(colorType.toByte())
        buffer.put(compressType.toByte())
        buffer.putShort(width.toShort())
        buffer.putShort(height.toShort())
        buffer.putInt(dataAddress)

        return buffer.array()
    }


    object ColorType {
        const val AB = 14

        /**
         * This range covers 14 only, so every other color code is rejected.
         */
        fun contains(value: Int) = value in AB..AB
    }

    object CompressType {
        const val PAR_OPAQUE = 1 //部分透明
        const val PAR_TRANSPARENT = 2 //全透明
        const val RGB565_BMP = 5
        const val AVI = 8

        fun contains(value: Int) =
            value == PAR_OPAQUE || value == PAR_TRANSPARENT || value == RGB565_BMP || value == AVI
    }

    data class Index(
        val id: Int,
        val colorType: Int,
        val compressType: Int,
        val width: Int,
        val height: Int,
        val dataAddress: Int,
    )

    companion object {
        private const val IMAGE_INFO_SIZE = 12

        /**
         * dataEnd is exclusive and comes from the caller, because the record stores no length. For
         * example, dataAddress 100 and dataEnd 160 give 60 bytes.
         */
        fun decode(bytes: ByteArray, indexOffset: Int, dataEnd: Int): FcDialImage {
            val index = decodeIndex(bytes, indexOffset)
            require(index.dataAddress >= 0 && index.dataAddress < dataEnd) { "图片数据地址无效" }
            // Together with the address check, this keeps copyOfRange inside the array.
            require(dataEnd <= bytes.size) { "图片数据越界" }
            val data = bytes.copyOfRange(index.dataAddress, dataEnd)
            require(data.isNotEmpty()) { "图片数据为空" }
            return FcDialImage(index.id, index.colorType, index.compressType, index.width, index.height, data)
        }

        /**
         * Nothing is range-checked here. dataAddress is read as a signed int, so a stored value of
         * 2^31 or more comes out negative, and decode rejects it.
         */
        fun decodeIndex(bytes: ByteArray, offset: Int = 0): Index {
            require(offset >= 0 && offset + IMAGE_INFO_SIZE <= bytes.size) { "图片索引越界" }
            // wrap starts at offset, so the relative reads below begin at the record.
            val buffer = ByteBuffer.wrap(bytes, offset, IMAGE_INFO_SIZE).order(ByteOrder.LITTLE_ENDIAN)
            return Index(
                buffer.short.toInt() and 0xFFFF,
                buffer.get().toInt() and 0xFF,
                buffer.get().toInt() and 0xFF,
                buffer.short.toInt() and 0xFFFF,
                buffer.short.toInt() and 0xFFFF,
                buffer.int
            )
        }
    }

    /**
     * data is compared by content rather than by reference, and hashCode uses contentHashCode so
     * that equal images hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FcDialImage) return false

        if (id != other.id) return false
        if (colorType != other.colorType) return false
        if (compressType != other.compressType) return false
        if (width != other.width) return false
        if (height != other.height) return false
        if (!data.contentEquals(other.data)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id
        result = 31 * result + colorType
        result = 31 * result + compressType
        result = 31 * result + width
        result = 31 * result + height
        result = 31 * result + data.contentHashCode()
        return result
    }


}
