/*
 * Holds the turn-wrist lighting settings as a LENGTH-byte array. Byte 0 is the on/off switch, and
 * bytes 1–2 and 3–4 are the big-endian start and end times. The getters decode those offsets and
 * the Builder writes them, and both pass times through clampTime. Unlike the sedentary config, the
 * incoming array gets no size conversion.
 */
package com.pritezo.fitcloud.sdk.v2.model.config

import com.pritezo.fitcloud.sdk.v2.model.ByteConfig

class FcTurnWristLightingConfig internal constructor(bytes: ByteArray?) :
    ByteConfig(LENGTH, bytes) {

    /**
     * 翻腕交互开关
     */
    val isEnabled: Boolean
        get() {
            if (bytes == null) return false
            // Any positive stored byte counts as enabled, while setEnabled itself writes only 1 or
            // 0.
            return bytes[0] > 0
        }

    /**
     * 起始时间
     */
    val start: Int
        get() {
            if (bytes == null) return 0
            return clampTime((bytes[1].toUByte().toInt() shl 8) or bytes[2].toUByte().toInt())
        }

    /**
     * 结束时间
     */
    val end: Int
        get() {
            if (bytes == null) return 0
            return clampTime((bytes[3].toUByte().toInt() shl 8) or bytes[4].toUByte().toInt())
        }

    class Builder constructor(bytes: ByteArray? = null) : ByteConfigBuilder(LENGTH, bytes) {
        /**
         * 翻腕交互开关
         */
        fun setEnabled(enabled: Boolean): Builder {
            bytes[0] = if (enabled) 1.toByte() else 0.toByte()
            return this
        }

        /**
         * 起始时间
         */
        fun setStart(time: Int): Builder {
            val cTime = clampTime(time)
            // The high byte goes first, so a clamped 480 is stored as 0x01, 0xE0.
            bytes[1] = (cTime shr 8 and 0xff).toByte()
            bytes[2] = (cTime and 0xff).toByte()
            return this
        }

        /**
         * 结束时间
         */
        fun setEnd(time: Int): Builder {
            val cTime = clampTime(time)
            bytes[3] = (cTime shr 8 and 0xff).toByte()
            bytes[4] = (cTime and 0xff).toByte()
            return this
        }

        fun create(): FcTurnWristLightingConfig {
            return FcTurnWristLightingConfig(bytes)
        }
    }

    companion object {

        internal const val LENGTH = 9

    }
}
