package com.pritezo.fitcloud.sdk.v2.model.config

import com.pritezo.fitcloud.sdk.v2.model.ByteConfig

/*
 * The settings that switch a reminder or a measurement on within a time of day. Their bytes:
 * flags (byte 0), start and end minute of the day (bytes 1-2, 3-4) and, where the setting has one,
 * the interval in minutes (bytes 5-6).
 */

/** Do not disturb: all day, or within a period. */
class FcDNDConfig internal constructor(bytes: ByteArray?) : ByteConfig(LENGTH, bytes) {
    val isEnabledAllDay: Boolean get() = bytes.bit(0)
    val isEnabledPeriodTime: Boolean get() = bytes.bit(1)
    val start: Int get() = clampTime(bytes.u16(1))
    val end: Int get() = clampTime(bytes.u16(3))

    class Builder(bytes: ByteArray? = null) : ByteConfigBuilder(LENGTH, bytes) {
        fun setEnableAllDay(enabled: Boolean) = apply { bytes.putBit(0, enabled) }
        fun setEnabledPeriodTime(enabled: Boolean) = apply { bytes.putBit(1, enabled) }
        fun setStart(time: Int) = apply { bytes.putU16(1, clampTime(time)) }
        fun setEnd(time: Int) = apply { bytes.putU16(3, clampTime(time)) }
        fun create() = FcDNDConfig(bytes)
    }

    companion object {
        internal const val LENGTH = 5
    }
}

/** A setting that is on or off between two minutes of the day, at an interval. */
abstract class FcIntervalConfig(bytes: ByteArray?) : ByteConfig(LENGTH, bytes) {
    val isEnabled: Boolean get() = bytes.bit(0)
    val start: Int get() = clampTime(bytes.u16(1))
    val end: Int get() = clampTime(bytes.u16(3))
    val interval: Int get() = bytes.u16(5)

    abstract class Builder<B : Builder<B>>(bytes: ByteArray?) : ByteConfigBuilder(LENGTH, bytes) {
        @Suppress("UNCHECKED_CAST")
        private fun self(): B = this as B
        fun setEnabled(enabled: Boolean): B = self().also { bytes.putBit(0, enabled) }
        fun setStart(time: Int): B = self().also { bytes.putU16(1, clampTime(time)) }
        fun setEnd(time: Int): B = self().also { bytes.putU16(3, clampTime(time)) }
        fun setInterval(minutes: Int): B = self().also { bytes.putU16(5, minutes.coerceIn(0, 0xFFFF)) }
    }

    companion object {
        internal const val LENGTH = 7
    }
}

/** The drink water reminder. */
class FcDrinkWaterConfig internal constructor(bytes: ByteArray?) : FcIntervalConfig(bytes) {
    class Builder(bytes: ByteArray? = null) : FcIntervalConfig.Builder<Builder>(bytes) {
        fun create() = FcDrinkWaterConfig(bytes)
    }
}

/** The measuring of every health value together. */
class FcHealthMonitorConfig internal constructor(bytes: ByteArray?) : FcIntervalConfig(bytes) {
    class Builder(bytes: ByteArray? = null) : FcIntervalConfig.Builder<Builder>(bytes) {
        fun create() = FcHealthMonitorConfig(bytes)
    }
}

/** The measuring of one health value, on devices that keep one setting per value. */
class FcIsolateMonitorConfig internal constructor(bytes: ByteArray?) : FcIntervalConfig(bytes) {

    /** The health value and the config type the device keeps it under. */
    enum class Type(val configType: Byte) {
        HEART_RATE(0x25),
        BLOOD_OXYGEN(0x26),
        BLOOD_PRESSURE(0x28),
        TEMPERATURE(0x29),
        PRESSURE(0x2B),
    }

    class Builder(bytes: ByteArray? = null) : FcIntervalConfig.Builder<Builder>(bytes) {
        fun create() = FcIsolateMonitorConfig(bytes)
    }
}

/** HRV measuring, with a reminder when it is out of range. */
class FcHRVConfig internal constructor(bytes: ByteArray?) : FcIntervalConfig(bytes) {
    val isRemindEnabled: Boolean get() = bytes.bit(1)

    class Builder(bytes: ByteArray? = null) : FcIntervalConfig.Builder<Builder>(bytes) {
        fun setRemindEnabled(enabled: Boolean) = apply { bytes.putBit(1, enabled) }
        fun create() = FcHRVConfig(bytes)
    }
}

/** The reminder to protect oneself (hearing, eyes) at an interval. */
class FcProtectionReminderConfig internal constructor(bytes: ByteArray?) : FcIntervalConfig(bytes) {
    class Builder(bytes: ByteArray? = null) : FcIntervalConfig.Builder<Builder>(bytes) {
        fun create() = FcProtectionReminderConfig(bytes)
    }
}

/** The hand washing reminder. */
class FcHandWashingReminderConfig internal constructor(bytes: ByteArray?) : FcIntervalConfig(bytes) {
    class Builder(bytes: ByteArray? = null) : FcIntervalConfig.Builder<Builder>(bytes) {
        fun create() = FcHandWashingReminderConfig(bytes)
    }
}
