/*
 * Holds a font as parallel arrays of character codes and image ids and converts it to and from a
 * fixed 384-byte little-endian block. init limits both arrays to equal length and at most 95
 * entries, so every instance fits the block. decode reads only as many pairs as the stored count.
 */
package com.pritezo.wearkit.apis.util.dial.bin

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 字体资源位图
 *
 * 结构（共 384 字节）：
 * ```
 * numChar(u16)                               实际字形数量
 * reservedA(u16)                             保留
 * {characterCode(u16), imageId(u16)}[95]     字符编码与对应图片id，不足补 0
 * ```
 */
data class FcDialFont(
    val characterCodes: IntArray,
    val imageIds: IntArray,
) {

    init {
        require(characterCodes.size == imageIds.size) { "characterCodes 与 imageIds 长度不一致" }
        require(characterCodes.size <= MAX_GLYPHS) { "字形数量超过 $MAX_GLYPHS: ${characterCodes.size}" }
    }

    /**
     * 字形数量
     */
    val size: Int get() = characterCodes.size

    /**
     * The uint16 range is checked only here, so a font with code 70000 can be built but not
     * encoded.
     */
    fun encode(): ByteArray {
        require(characterCodes.all { it in 0..0xFFFF }) { "characterCode 超出 uint16" }
        require(imageIds.all { it in 0..0xFFFF }) { "imageId 超出 uint16" }

        val buffer = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN)
        // With 3 glyphs the block is 03 00, 00 00, then 12 bytes of pairs and 368 zero bytes.
        buffer.putShort(characterCodes.size.toShort())
        buffer.putShort(0)
        for (i in characterCodes.indices) {
            buffer.putShort(characterCodes[i].toShort())
            buffer.putShort(imageIds[i].toShort())
        }
        return buffer.array()
    }

    /**
     * A data class would compare IntArray properties by identity, so equality, hash and text use
     * array contents.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FcDialFont) return false
        return characterCodes.contentEquals(other.characterCodes) && imageIds.contentEquals(other.imageIds)
    }

    override fun hashCode(): Int {
        return characterCodes.contentHashCode() * 31 + imageIds.contentHashCode()
    }

    override fun toString(): String {
        return "FcDialFont(characterCodes=${characterCodes.contentToString()}, imageIds=${imageIds.contentToString()})"
    }

    companion object {
        /** 最多支持 ASCII 可打印字符集大小（0x20..=0x7E = 95） */
        const val MAX_GLYPHS: Int = 0x7E - 0x20 + 1

        /** 字体结构总长度 */
        private const val SIZE: Int = 2 + 2 + MAX_GLYPHS * 4

        /**
         * 从 [bytes] 指定偏移解析字体结构。
         */
        fun decode(bytes: ByteArray, offset: Int = 0): FcDialFont {
            require(offset >= 0 && offset + SIZE <= bytes.size) {
                "字体槽越界"
            }
            val buffer = ByteBuffer.wrap(bytes, offset, SIZE).order(ByteOrder.LITTLE_ENDIAN)
            // The count is masked before the limit check, so a stored FF FF is rejected as 65535.
            val actualCount = buffer.short.toInt() and 0xFFFF
            require(actualCount <= MAX_GLYPHS) { "字形数量非法: $actualCount" }
            // 跳过 reservedA
            buffer.short

            val characterCodes = IntArray(actualCount)
            val imageIds = IntArray(actualCount)
            // Pairs past actualCount are not read, so padding never reaches the result.
            for (i in 0 until actualCount) {
                characterCodes[i] = buffer.short.toInt() and 0xFFFF
                imageIds[i] = buffer.short.toInt() and 0xFFFF
            }
            return FcDialFont(characterCodes, imageIds)
        }

        /**
         * 由 (字符编码, 图片id) 映射列表构建字体结构。
         */
        fun fromMappings(mappings: List<Pair<Int, Int>>): FcDialFont {
            // Order and duplicates are kept; an empty list gives a zero-glyph font.
            val characterCodes = mappings.map { it.first }.toIntArray()
            val imageIds = mappings.map { it.second }.toIntArray()
            return FcDialFont(characterCodes, imageIds)
        }
    }
}
