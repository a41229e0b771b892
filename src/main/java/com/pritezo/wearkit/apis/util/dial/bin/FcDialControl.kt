/*
 * Converts one 32-byte dial control record between an FcDialControl value and its little-endian
 * binary layout. encode checks the ranges of most fields and writes them in the order shown in the
 * class doc, padding extraIds to six entries. The companion decode reads the same order back from
 * any offset inside a larger array. The nested objects hold numeric codes for controlType and
 * subType, but encode accepts any byte value for either.
 */
package com.pritezo.wearkit.apis.util.dial.bin

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 控件位图记录
 *
 * 结构（共 32 字节）：
 * ```
 * index(u8)
 * controlType(u8)
 * enable(u8)
 * subType(u8)
 * x(u16)
 * y(u16)
 * width(u16)
 * height(u16)
 * resourceId(u16)
 * align(u8)
 * speed(u8)
 * number(u8)
 * module(u8)
 * style(u8)
 * reservedC(u8)
 * extraIds[6] (各 u16)
 * ```
 */
data class FcDialControl(
    val index: Int = 0,
    val controlType: Int,
    val enable: Int = 1,
    val subType: Int = 0,
    val x: Int = 0,
    val y: Int = 0,
    val width: Int = 0,
    val height: Int = 0,
    val resourceId: Int = 0,
    val align: Int = 0,
    val speed: Int = 0,
    val number: Int = 0,
    val module: Int = 0,
    val style: Int = 0,
    val reservedC: Int = 0,
    val extraIds: List<Int> = emptyList(),
) {

    /**
     * 控件类型
     */
    object ControlType {
        const val IMAGE = 0

        const val CLOCK = 1

        const val TIMER = 2

        const val DATA = 3

        const val TEXT = 4

        const val BAR = 5

        const val ICON = 6

        const val GIF = 7

        const val BUTTON = 8

        const val MODULE = 9
    }

    /**
     * 对应类型：IMAGE（固定图片）、子类型：DEFAULT（默认显示）
     */
    object SubTypeImage {
        const val DEFAULT = 0
    }

    /**
     * 对应类型：TIMER（日期时间）、子类型：HOUR_MINUTE（时分）
     */
    object SubTypeTimer {
        const val HOUR_MINUTE = 0

        const val DAY = 1

    }

    /**
     * 对应类型：TEXT（文本）、子类型：WEEKDAY（星期）
     */
    object SubTypeText {
        const val WEEKDAY = 0
    }

    /**
     * 对应类型：ICON（图标）、子类型：PREVIEW（预览）
     */
    object SubTypeIcon {
        const val PREVIEW = 1
    }

    /**
     * 对应类型：GIF（GIF 动图）、子类型：MULTI_FRAME（多帧图片）
     */
    object SubTypeGif {
        const val MULTI_FRAME = 0

        /**
         * These subtype codes are not contiguous: after MULTI_FRAME = 0 come 50, 52 and 53.
         */
        const val AVI_VIDEO = 50

        const val SUBTITLE = 52

        const val DANMU = 53

    }

    /**
     * slotIndex replaces index in the first byte only, so a control can be written into another
     * slot without copying it; by default the stored index is used.
     */
    fun encode(slotIndex: Int = index): ByteArray {
        require(slotIndex in 0..0xFF) { "index 超出 uint8: $slotIndex" }
        require(controlType in 0..0xFF) { "controlType 超出 uint8: $controlType" }
        require(enable in 0..0xFF) { "enable 超出 uint8: $enable" }
        require(subType in 0..0xFF) { "subType 超出 uint8: $subType" }
        require(x in 0..0xFFFF && y in 0..0xFFFF) { "x/y 超出 uint16" }
        require(width in 0..0xFFFF && height in 0..0xFFFF) { "width/height 超出 uint16" }
        require(resourceId in 0..0xFFFF) { "resourceId 超出 uint16" }
        // At most six ids fit the 12 trailing bytes; a longer list throws IllegalArgumentException
        // before anything is written.
        require(extraIds.size <= MAX_EXTRA_IDS) { "extraIds 最多 $MAX_EXTRA_IDS 个" }
        extraIds.forEach { id -> require(id in 0..0xFFFF) { "extraIds 元素超出 uint16" } }

        // LITTLE_ENDIAN stores the low byte of each u16 first, e.g. x = 300 (0x012C) becomes 2C
        // 01.
        val buffer = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(slotIndex.toByte())
        buffer.put(controlType.toByte())
        buffer.put(enable.toByte())
        buffer.put(subType.toByte())
        // toShort keeps the low 16 bits, so 65535 becomes -1 and is written as FF FF, which decode
        // masks back to 65535.
        buffer.putShort(x.toShort())
        buffer.putShort(y.toShort())
        buffer.putShort(width.toShort())
        buffer.putShort(height.toShort())
        buffer.putShort(resourceId.toShort())
        buffer.put(align.toByte())
        buffer.put(speed.toByte())
        buffer.put(number.toByte())
        buffer.put(module.toByte())
        buffer.put(style.toByte())
        buffer.put(reservedC.toByte())
        // Missing ids are written as 0, e.g. [7, 9] gives 07 00 09 00 and eight zero bytes, so the
        // record is always exactly SIZE bytes.
        for (i in 0 until MAX_EXTRA_IDS) {
            val id = if (i < extraIds.size) extraIds[i] else 0
            buffer.putShort(id.toShort())
        }
        return buffer.array()
    }

    companion object {
        /** 单条控件记录长度（字节） */
        const val SIZE: Int = 32

        /** extraIds 最大个数 */
        const val MAX_EXTRA_IDS: Int = 6

        /**
         * 从 [bytes] 指定偏移解析一条控件记录。
         */
        fun decode(bytes: ByteArray, offset: Int = 0): FcDialControl {
            // offset = bytes.size - 32 is the last valid start; a shorter tail throws rather than
            // being read in part.
            require(offset >= 0 && offset + SIZE <= bytes.size) {
                "控件记录越界: offset=$offset size=${bytes.size}"
            }
            val buffer = ByteBuffer.wrap(bytes, offset, SIZE).order(ByteOrder.LITTLE_ENDIAN)
            // The mask undoes sign extension: stored byte 0xC8 reads as -56 and becomes 200.
            val index = buffer.get().toInt() and 0xFF
            val controlType = buffer.get().toInt() and 0xFF
            val enable = buffer.get().toInt() and 0xFF
            val subType = buffer.get().toInt() and 0xFF
            val x = buffer.short.toInt() and 0xFFFF
            val y = buffer.short.toInt() and 0xFFFF
            val width = buffer.short.toInt() and 0xFFFF
            val height = buffer.short.toInt() and 0xFFFF
            val resourceId = buffer.short.toInt() and 0xFFFF
            val align = buffer.get().toInt() and 0xFF
            val speed = buffer.get().toInt() and 0xFF
            val number = buffer.get().toInt() and 0xFF
            val module = buffer.get().toInt() and 0xFF
            val style = buffer.get().toInt() and 0xFF
            val reservedC = buffer.get().toInt() and 0xFF

            // Six ids are always returned, zeros included, so decoding a record encoded from a
            // shorter list gives a value that is not equal to the original, though it encodes to
            // the same bytes.
            val extraIds = ArrayList<Int>(MAX_EXTRA_IDS)
            for (i in 0 until MAX_EXTRA_IDS) {
                extraIds.add(buffer.short.toInt() and 0xFFFF)
            }
            return FcDialControl(
                index = index,
                controlType = controlType,
                enable = enable,
                subType = subType,
                x = x,
                y = y,
                width = width,
                height = height,
                resourceId = resourceId,
                align = align,
                speed = speed,
                number = number,
                module = module,
                style = style,
                reservedC = reservedC,
                extraIds = extraIds
            )
        }
    }
}
