/*
 * Wraps the sedentary reminder settings as a byte array and converts between that array and typed
 * values. Byte 0 carries the enabled and do-not-disturb flags. Bytes 1–2 and 3–4 hold the start
 * and end times, and bytes 5–6 hold the interval, each as a big-endian 16-bit value. Both the
 * config and its Builder pass input through compat, which accepts the 5-byte short layout or the
 * 7-byte long layout and turns any other size into null. The Builder edits those same offsets, and
 * getProtocolBytes picks the layout to send by whether the device reports
 * SEDENTARY_CONFIG_INTERVAL.
 */
package com.pritezo.fitcloud.sdk.v2.model.config

import com.pritezo.wearkit.base.utils.increaseSizeTo
import com.pritezo.wearkit.base.utils.reduceSizeTo
import com.pritezo.fitcloud.sdk.v2.features.FcDeviceSettings
import com.pritezo.fitcloud.sdk.v2.model.ByteConfig
import com.pritezo.wearkit.base.utils.FlagUtil

class FcSedentaryConfig internal constructor(bytes: ByteArray?) :
    ByteConfig(LONG_LENGTH, compat(bytes)) {

    /**
     * 久坐提醒开关
     */
    val isEnabled: Boolean
        get() {
            // A null array, including one that compat rejected for its size, reads as disabled,
            // and the numeric getters below likewise return 0.
            if (bytes == null) return false
            return FlagUtil.isFlagEnabled(bytes[0].toUByte().toInt(), ENABLED_FLAG)
        }

    /**
     * 久坐提醒免打扰开关
     */
    val isDNDEnabled: Boolean
        get() {
            if (bytes == null) return false
            return FlagUtil.isFlagEnabled(bytes[0].toUByte().toInt(), DND_FLAG)
        }

    /**
     * 起始时间
     */
    val start: Int
        get() {
            if (bytes == null) return 0
            // High byte first: bytes 0x01 and 0x2C give 256 + 44 = 300 before clampTime is
            // applied.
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

    /**
     * 间隔时间：大于等于 10，小于等于720
     */
    val interval: Int
        get() {
            if (bytes == null) return 0
            // Any stored value is pulled into 10..720, so a raw 0 reads as 10 and a raw 1000 reads
            // as 720.
            return clampInterval((bytes[5].toUByte().toInt() shl 8) or bytes[6].toUByte().toInt())
        }

    override fun getProtocolBytes(
        deviceInfo: FcDeviceInfo,
        abilityLimitConfig: FcDeviceSettings
    ): ByteArray? {
        // Devices without the interval feature get only the first five bytes (flags, start and
        // end), while devices with it get all seven.
        val isSupportConfigNew =
            deviceInfo.isSupportFeature(FcDeviceInfo.Feature.SEDENTARY_CONFIG_INTERVAL)
        // With no stored bytes, a zero-filled array of the chosen length is sent instead of null.
        if (bytes == null) {
            return if (isSupportConfigNew) {
                ByteArray(LONG_LENGTH)
            } else {
                ByteArray(SHORT_LENGTH)
            }
        } else {
            return if (isSupportConfigNew) {
                bytes
            } else {
                bytes.reduceSizeTo(SHORT_LENGTH)
            }
        }
    }

    class Builder constructor(bytes: ByteArray? = null) : ByteConfigBuilder(LONG_LENGTH, compat(bytes)) {
        /**
         * 久坐提醒开关
         */
        fun setEnabled(enabled: Boolean): Builder {
            // Byte 0 is shared with the DND flag, so it is read and rewritten through FlagUtil
            // instead of being assigned a fixed value.
            val b = bytes[0].toUByte().toInt()
            bytes[0] = if (enabled) {
                FlagUtil.addFlag(b, ENABLED_FLAG)
            } else {
                FlagUtil.clearFlag(b, ENABLED_FLAG)
            }.toByte()
            return this
        }

        /**
         * 久坐提醒免打扰开关
         */
        fun setDNDEnabled(enabled: Boolean): Builder {
            val b = bytes[0].toUByte().toInt()
            bytes[0] = if (enabled) {
                FlagUtil.addFlag(b, DND_FLAG)
            } else {
                FlagUtil.clearFlag(b, DND_FLAG)
            }.toByte()
            return this
        }

        /**
         * 起始时间
         */
        fun setStart(time: Int): Builder {
            val cTime = clampTime(time)
            // The value is stored big-endian after clamping, so 300 becomes 0x01 followed by 0x2C.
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

        /**
         * 间隔时间：大于等于 10，小于等于720
         */
        fun setInterval(interval: Int): Builder {
            // Out-of-range input is clamped rather than rejected: setInterval(5) stores 10 and
            // setInterval(800) stores 720.
            val clamped = clampInterval(interval)
            bytes[5] = (clamped shr 8 and 0xff).toByte()
            bytes[6] = (clamped and 0xff).toByte()
            return this
        }

        fun create(): FcSedentaryConfig {
            return FcSedentaryConfig(bytes)
        }
    }

    companion object {

        internal const val SHORT_LENGTH = 5
        internal const val LONG_LENGTH = 7

        internal const val ENABLED_FLAG = 1
        internal const val DND_FLAG = 2

        /**
         * Normalizes incoming arrays to LONG_LENGTH. A 5-byte array is widened with
         * increaseSizeTo, a 7-byte array is used as it is, and any other size becomes null, so
         * every getter falls back to its default.
         */
        internal fun compat(srcBytes: ByteArray?): ByteArray? {
            if (srcBytes == null) {
                return null
            }

            return when (srcBytes.size) {
                SHORT_LENGTH -> {
                    srcBytes.increaseSizeTo(LONG_LENGTH)
                }
                LONG_LENGTH -> {
                    srcBytes
                }
                else -> {
                    null
                }
            }
        }

        /**
         * Bounds the reminder interval to 10..720 inclusive, the range documented on interval and
         * setInterval.
         */
        fun clampInterval(interval: Int): Int {
            return when {
                (interval < 10) -> 10
                (interval > 720) -> 720
                else -> interval
            }
        }
    }
}
