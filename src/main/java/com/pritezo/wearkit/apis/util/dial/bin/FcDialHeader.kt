/*
 * Builds and parses the fixed 64-byte little-endian header of a dial binary file. encode checks
 * every field, writes the fields in a fixed order starting with the ASCII tag, and leaves the rest
 * of the buffer zero. decode checks the tag and the stored info offset, then reads the same fields
 * back in the same order from any offset in a larger array. The nested objects hold the codes that
 * encode accepts. equals, hashCode and toString are written out so that the two byte-array fields
 * are compared, hashed and printed by content.
 */
package com.pritezo.wearkit.apis.util.dial.bin

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * language and toolVersion default to copies of the companion arrays, so an instance that changes
 * its own array does not change the defaults.
 */
data class FcDialHeader(
    val dialId: Int,
    val version: Int = 1,
    val platform: Int,
    val lcd: Int,
    val width: Int,
    val height: Int,
    val shape: Int,
    val corner: Int,
    val rotate: Int,
    val language: ByteArray = defaultLanguage.copyOf(),
    val toolVersion: ByteArray = defaultToolVersion.copyOf()
) {
    /**
     * fileLength is the caller's total file size and is stored as given. It is not a property, so
     * decode reads it only to skip it.
     */
    fun encode(fileLength: Int): ByteArray {
        require(toolVersion.size == 4) { "toolVersion 必须为 4 字节" }
        // The 24-bit limit matters because dialId is written as three bytes below, and any higher
        // bits would be lost.
        require(dialId in 0..0xFFFFFF) { "表盘 ID 必须为 [0,16777215]" }
        require(version in 1..100) { "version 必须为 [1,100]" }
        require(fileLength > 0) { "fileLength 无效" }
        require(lcd in 0..0xFFFF) { "lcd 越界" }
        require(width > 0 && height > 0) { "屏幕尺寸无效" }
        require(Shape.contains(shape)) { "shape 越界:$shape" }
        require(corner in 0..255) { "corner 越界" }
        require(language.size == 10) { "language 必须为 ${defaultLanguage.size} 字节" }
        require(Platform.contains(platform)) { "platform 越界:$platform" }
        require(Rotate.contains(rotate)) { "rotate 越界:$rotate" }

        // allocate zero-fills the buffer. The fields fill 40 bytes, so the last 24 of the 64 bytes
        // stay zero.
        val buffer = ByteBuffer.allocate(HEADER_SIZE)
            .order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(FP_CDT_VALUE.toByteArray(Charsets.US_ASCII))
        buffer.put(toolVersion) // 工具版本号
        // dialId 按 3 字节小端写入
        buffer.put((dialId and 0xFF).toByte())
        buffer.put((dialId shr 8 and 0xFF).toByte())
        buffer.put((dialId shr 16 and 0xFF).toByte())
        // The 1..100 check means version fits in this single byte without loss.
        buffer.put(version.toByte()) //version

        buffer.putInt(fileLength) //总长度

        // The constant 64 is always written here, and decode rejects any header whose value at
        // this position differs.
        buffer.putInt(infoOffset)

        buffer.put(language)
        // toShort keeps only the low 16 bits. The lcd range check makes that lossless, and decode
        // masks with 0xFFFF to read the value back unsigned.
        buffer.putShort(lcd.toShort())
        buffer.putShort(width.toShort())
        buffer.putShort(height.toShort())
        buffer.put(shape.toByte())
        buffer.put(corner.toByte())
        buffer.put(platform.toByte())
        buffer.put(rotate.toByte())

        return buffer.array()
    }

    object Platform {
        const val GUI = 0
        const val GUI_8773 = 2
        const val GUI_568X = 3
        const val GUI_579X = 4

        fun contains(value: Int) = value == GUI || value == GUI_8773 || value == GUI_568X || value == GUI_579X
    }

    /**
     * 机器屏幕形状
     */
    object Shape {
        const val RECTANGLE = 1
        const val CIRCLE = 2

        fun contains(value: Int) = value == RECTANGLE || value == CIRCLE
    }

    /**
     * 屏幕旋转
     */
    object Rotate {
        const val ANGLE_0 = 0
        const val ANGLE_90 = 1
        const val ANGLE_180 = 2
        const val ANGLE_270 = 3

        fun contains(value: Int) = value == ANGLE_0 || value == ANGLE_90 || value == ANGLE_180 || value == ANGLE_270
    }

    companion object {

        private const val FP_CDT_VALUE = "TBUI"

        private const val HEADER_SIZE = 64

        private const val infoOffset = 64

        val defaultToolVersion: ByteArray = byteArrayOf(0x01, 0x00, 0x00, 0x00)

        val defaultLanguage: ByteArray = byteArrayOf(
            0x0A, 0x00, 0x00,
            0x00, 0x00, 0x00,
            0x00, 0x00, 0x00,
            0x00
        )

        /**
         * offset lets the header be read from inside a larger file buffer. The bounds check
         * guarantees that all 64 bytes exist before anything is read.
         */
        fun decode(bytes: ByteArray, offset: Int = 0): FcDialHeader {
            require(offset >= 0 && offset + HEADER_SIZE <= bytes.size) { "Header 越界" }
            require(
                bytes[offset] == 'T'.code.toByte() &&
                        bytes[offset + 1] == 'B'.code.toByte() &&
                        bytes[offset + 2] == 'U'.code.toByte() &&
                        bytes[offset + 3] == 'I'.code.toByte()
            ) { "缺少 $FP_CDT_VALUE 头" }

            // slice makes position 0 match offset, so position(4) skips the tag wherever the
            // header sits. Without slice, positions would count from the start of the whole array.
            val temp = ByteBuffer.wrap(bytes, offset, HEADER_SIZE)
                .slice()
                .order(ByteOrder.LITTLE_ENDIAN)
            temp.position(4)
            val toolVersion = ByteArray(defaultToolVersion.size).also { temp.get(it) }

            val dialId = (temp.get().toInt() and 0xFF) or
                    ((temp.get().toInt() and 0xFF) shl 8) or
                    ((temp.get().toInt() and 0xFF) shl 16)
            val version = (temp.get().toInt() and 0xFF)

            // The value is read only to move past its 4 bytes and is discarded.
            temp.int// -> fileLength

            val infoOffset =  temp.int// ->infoOffset
            require(infoOffset == FcDialHeader.infoOffset) { "infoOffset 不匹配" }

            val language = ByteArray(defaultLanguage.size).also { temp.get(it) }
            // Masking turns the signed short back into an unsigned value. For example, bytes F0 FF
            // read as -16, and -16 and 0xFFFF gives 65520.
            val lcd = temp.short.toInt() and 0xFFFF
            val width = temp.short.toInt() and 0xFFFF
            val height = temp.short.toInt() and 0xFFFF
            val shape = (temp.get().toInt() and 0xFF)
            val corner = (temp.get().toInt() and 0xFF)
            val platform = (temp.get().toInt() and 0xFF)
            val rotate = (temp.get().toInt() and 0xFF)

            // Only the tag and infoOffset are checked here, so a header with an out-of-range
            // shape, platform or rotate still decodes, although encode would reject it.
            return FcDialHeader(dialId, version, platform, lcd, width, height, shape, corner, rotate, language, toolVersion)
        }

        /**
         * Each byte is printed as two uppercase hex digits separated by spaces. toString uses this
         * for the array fields.
         */
        private fun ByteArray.toHexString(): String {
            return joinToString(" ") { String.format("%02X", it.toInt() and 0xFF) }
        }
    }

    override fun toString(): String {
        return "FcDialHeader(dialId=$dialId" +
                ", version=$version" +
                ", platform=$platform" +
                ", lcd=$lcd" +
                ", width=$width" +
                ", height=$height" +
                ", shape=$shape" +
                ", corner=$corner" +
                ", rotate=$rotate" +
                ", language=${language.toHexString()}" +
                ", toolVersion=${toolVersion.toHexString()})"
    }

    /**
     * A data class compares ByteArray properties by reference, so this override compares language
     * and toolVersion by content. hashCode does the same so equal headers hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FcDialHeader) return false

        if (dialId != other.dialId) return false
        if (version != other.version) return false
        if (platform != other.platform) return false
        if (lcd != other.lcd) return false
        if (width != other.width) return false
        if (height != other.height) return false
        if (shape != other.shape) return false
        if (corner != other.corner) return false
        if (rotate != other.rotate) return false
        if (!language.contentEquals(other.language)) return false
        if (!toolVersion.contentEquals(other.toolVersion)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = dialId
        result = 31 * result + version
        result = 31 * result + platform
        result = 31 * result + lcd
        result = 31 * result + width
        result = 31 * result + height
        result = 31 * result + shape
        result = 31 * result + corner
        result = 31 * result + rotate
        result = 31 * result + language.contentHashCode()
        result = 31 * result + toolVersion.contentHashCode()
        return result
    }

}
