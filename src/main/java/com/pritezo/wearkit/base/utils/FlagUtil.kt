package com.pritezo.wearkit.base.utils

/**
 * Bit flags in an Int (or Long) value, or in a bit field inside a byte array.
 */
object FlagUtil {

    /** Whether all bits of [flag] are set in [value]. */
    @JvmStatic
    fun isFlagEnabled(value: Int, flag: Int): Boolean = value and flag == flag

    @JvmStatic
    fun isFlagEnabled(value: Long, flag: Long): Boolean = value and flag == flag

    /**
     * Whether bit [index] of the bit field starting at [byteOffset] is set; bit 0 is the lowest bit
     * of the first byte. Out of the array is false.
     */
    @JvmStatic
    fun isFlagEnabled(bytes: ByteArray, byteOffset: Int, index: Int): Boolean {
        val position = byteOffset + index / 8
        if (index < 0 || position !in bytes.indices) return false
        return bytes[position].toInt() and (1 shl (index % 8)) != 0
    }

    /** Sets or clears bit [index] of the bit field starting at [byteOffset]. */
    @JvmStatic
    fun setFlagEnabled(bytes: ByteArray, byteOffset: Int, index: Int, enabled: Boolean) {
        val position = byteOffset + index / 8
        val mask = 1 shl (index % 8)
        val b = bytes[position].toInt()
        bytes[position] = (if (enabled) b or mask else b and mask.inv()).toByte()
    }

    @JvmStatic
    fun setFlagEnabled(value: Int, flag: Int, enabled: Boolean): Int =
        if (enabled) addFlag(value, flag) else clearFlag(value, flag)

    @JvmStatic
    fun addFlag(value: Int, flag: Int): Int = value or flag

    @JvmStatic
    fun addFlag(value: Byte, flag: Int): Int = (value.toInt() and 0xFF) or flag

    @JvmStatic
    fun clearFlag(value: Int, flag: Int): Int = value and flag.inv()

    @JvmStatic
    fun clearFlag(value: Byte, flag: Int): Int = (value.toInt() and 0xFF) and flag.inv()

    /** The bits of [mask] take their value from [flagValue]; the other bits stay. */
    @JvmStatic
    fun setFlag(value: Int, flagValue: Int, mask: Int): Int = (value and mask.inv()) or (flagValue and mask)
}
