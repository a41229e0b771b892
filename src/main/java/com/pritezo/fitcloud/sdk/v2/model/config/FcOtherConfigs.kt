package com.pritezo.fitcloud.sdk.v2.model.config

import com.pritezo.fitcloud.sdk.v2.model.ByteConfig
import java.util.Calendar

/** Heart rate alarms: at rest (static) and during sport (dynamic), each with a high and a low limit. */
class FcHeartRateAlarmConfig internal constructor(bytes: ByteArray?) : ByteConfig(LENGTH, bytes) {
    val isStaticEnabled: Boolean get() = bytes.bit(0)
    val isDynamicEnabled: Boolean get() = bytes.bit(1)
    val isEnabled: Boolean get() = isStaticEnabled || isDynamicEnabled
    val staticValue: Int get() = bytes.u8(1)
    val dynamicValue: Int get() = bytes.u8(2)
    val staticLowValue: Int get() = bytes.u8(3)
    val dynamicLowValue: Int get() = bytes.u8(4)

    class Builder(bytes: ByteArray? = null) : ByteConfigBuilder(LENGTH, bytes) {
        fun setStaticEnabled(enabled: Boolean) = apply { bytes.putBit(0, enabled) }
        fun setDynamicEnabled(enabled: Boolean) = apply { bytes.putBit(1, enabled) }
        fun setStaticValue(value: Int) = apply { bytes[1] = value.coerceIn(0, 255).toByte() }
        fun setDynamicValue(value: Int) = apply { bytes[2] = value.coerceIn(0, 255).toByte() }
        fun setStaticLowValue(value: Int) = apply { bytes[3] = value.coerceIn(0, 255).toByte() }
        fun setDynamicLowValue(value: Int) = apply { bytes[4] = value.coerceIn(0, 255).toByte() }
        fun create() = FcHeartRateAlarmConfig(bytes)
    }

    companion object {
        internal const val LENGTH = 5
    }
}

/**
 * Women's health: the mode (0 off, 1 menstruation, 2 pregnancy preparing, 3 pregnancy), the remind
 * time, the cycle and duration in days, the start of the latest period (year bytes 6-7, month 8, day 11) and the pregnancy reminder.
 */
class FcWomenHealthConfig internal constructor(bytes: ByteArray?) : ByteConfig(LENGTH, bytes) {
    val mode: Int get() = bytes.u8(0)
    val remindTime: Int get() = clampTime(bytes.u16(1))
    val menstruationRemindAdvance: Int get() = bytes.u8(3)
    val menstruationCycle: Int get() = bytes.u8(4)
    val menstruationDuration: Int get() = bytes.u8(5)
    val menstruationEndDay: Int get() = bytes.u8(9)
    val pregnancyRemindType: Int get() = bytes.u8(10)

    /** Sets [calendar] to the first day of the latest period. */
    fun getMenstruationLatest(calendar: Calendar) {
        val year = bytes.u16(6)
        if (year == 0) return
        calendar.clear()
        calendar.set(year, bytes.u8(8), bytes.u8(11).coerceAtLeast(1))
    }

    class Builder(bytes: ByteArray? = null) : ByteConfigBuilder(LENGTH, bytes) {
        fun setMode(mode: Int) = apply { bytes[0] = mode.toByte() }
        fun setRemindTime(time: Int) = apply { bytes.putU16(1, clampTime(time)) }
        fun setMenstruationRemindAdvance(days: Int) = apply { bytes[3] = days.coerceIn(0, 255).toByte() }
        fun setMenstruationCycle(days: Int) = apply { bytes[4] = days.coerceIn(0, 255).toByte() }
        fun setMenstruationDuration(days: Int) = apply { bytes[5] = days.coerceIn(0, 255).toByte() }
        fun setMenstruationLatest(calendar: Calendar) = apply {
            bytes.putU16(6, calendar.get(Calendar.YEAR))
            bytes[8] = calendar.get(Calendar.MONTH).toByte()
            bytes[11] = calendar.get(Calendar.DAY_OF_MONTH).toByte()
        }
        fun setMenstruationEndDay(day: Int) = apply { bytes[9] = day.coerceIn(0, 255).toByte() }
        fun setPregnancyRemindType(type: Int) = apply { bytes[10] = type.toByte() }
        fun create() = FcWomenHealthConfig(bytes)
    }

    companion object {
        internal const val LENGTH = 12
    }
}

/** Further settings: the highest heart rate the watch warns above. */
class FcExtensionConfig internal constructor(bytes: ByteArray?) : ByteConfig(LENGTH, bytes) {
    val maxHeartRateThreshold: Int get() = bytes.u8(0)

    /** Whether the watch keeps this setting at all (it sent the extension settings). */
    val isSupportMaxHeartRateThreshold: Boolean get() = bytes != null

    class Builder(bytes: ByteArray? = null) : ByteConfigBuilder(LENGTH, bytes) {
        fun setMaxHeartRateThreshold(value: Int) = apply { bytes[0] = value.coerceIn(0, 255).toByte() }
        fun create() = FcExtensionConfig(bytes)
    }

    companion object {
        internal const val LENGTH = 4
    }
}

fun FcExtensionConfig.toBuilder(): FcExtensionConfig.Builder = FcExtensionConfig.Builder(__getBytes())

/** Which pages the watch shows, one bit each. */
class FcPageConfig internal constructor(bytes: ByteArray?) : ByteConfig(4, bytes)

/** Screen and vibration settings. */
class FcScreenVibrateConfig internal constructor(bytes: ByteArray?) : ByteConfig(4, bytes)

/** The user's blood pressure reference values. */
class FcBloodPressureConfig internal constructor(bytes: ByteArray?) : ByteConfig(4, bytes)

/** Blood pressure alarm limits. */
class FcBloodPressureAlarmConfig internal constructor(bytes: ByteArray?) : ByteConfig(6, bytes)

/** The mood measuring settings. */
class FcMoodConfig internal constructor(bytes: ByteArray?) : ByteConfig(1, bytes)

/** Firmware details beyond the device information; empty until the device sends them. */
class FcExtraFirmwareInfo(bytes: ByteArray? = null) : ByteConfig(0, bytes)

/** Extra facts the sync data readers need, which the device sends with its settings. */
class ParserExtraConfig {
    var config: Int = 0
}
