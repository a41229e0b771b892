/*
 * Holds device settings decoded from a payload of 3-byte records and serves them through getters,
 * several of which return a default when a setting was never reported. updateRawData is the entry
 * point. When the payload content differs from the last one, it clears most parsed fields,
 * installs a fresh ParserExtraConfig and runs parseSettings, which fills each field by record id.
 * Read the getters only after updateRawData has run. Any object passed to setDeviceConfig is
 * replaced whenever the payload content changes.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.config.ParserExtraConfig
import com.pritezo.wearkit.base.utils.BytesUtil
import com.pritezo.wearkit.base.utils.FlagUtil
import timber.log.Timber

class FcDeviceSettings {

    /**
     * Last payload passed to updateRawData. It is kept only so that a payload with identical
     * content can be recognised and skipped without parsing again.
     */
    private var rawData: ByteArray? = null

    /**
     * 1-Enabled
     * 0-Disabled
     */
    private var extendedFlags = 0

    /**
     * Each nullable setting stays null until a record with its id is parsed. Getters either return
     * it as is or substitute a default.
     */
    private var goalLimit: Int? = null
    private var vibrationLevel: Int? = null
    private var brightnessLevel: Int? = null
    private var screenMode: Int? = null
    private var maxItemCount: Int? = null
    private var hourOffset: Int? = null
    private var weatherMode: Int? = null
    private var sportMode: Int? = null
    private var heartRateMode: Int? = null
    private var sleepMode: Int? = null
    private var dndMode: Int? = null
    /**
     * Holds the two raw bytes of each record with ids 11 to 26, in payload order. It is null until
     * an id 11 record is seen after the last reset.
     */
    private var customBytes: MutableList<Byte>? = null
    private var lightMode: Int? = null
    private var menuMode: Int? = null
    private var displayMode: Int? = null

    private var timezone: Int = 0
    private var unitMode: Int? = null

    /**
     * Dial page count
     * default 6
     * range [2,32]
     */
    private var pageCount: Int? = null
    private var sedentaryMode: Int? = null
    private var paletteMode: Int? = null
    private var wristMode: Int? = null
    private var featureFlags = 0
    private var backlightLevel = 0
    private var customDialRotate = 0
    private var dialOffset: Int? = null

    /** Set by setting id 28: how many world clocks the device keeps. */
    private var maxWorldClocks: Int? = null

    /**
     * Receives the id 27 value. updateRawData installs a new instance before parsing, so the id 27
     * write has a target during that parse.
     */
    private var deviceConfig: ParserExtraConfig? = null

    fun getUnitMode() = unitMode

    /**
     * The flag checks here and below pass a fixed number to FlagUtil, tested against either the id
     * 39 value (featureFlags) or the id 48 value (extendedFlags). Both values are 0 after each
     * reset until those ids arrive.
     */
    fun isFeatureFlag1Enabled(): Boolean {
        return FlagUtil.isFlagEnabled(featureFlags, 1)
    }

    fun isFeatureFlag4Enabled(): Boolean {
        return FlagUtil.isFlagEnabled(featureFlags, 4)
    }

    fun isExtendedFlag2Enabled(): Boolean {
        return FlagUtil.isFlagEnabled(extendedFlags, 2)
    }

    fun isExtendedFlag1Enabled(): Boolean {
        return FlagUtil.isFlagEnabled(extendedFlags, 1)
    }

    fun isFeatureFlag2Enabled(): Boolean {
        return FlagUtil.isFlagEnabled(featureFlags, 2)
    }

    fun setDeviceConfig(deviceConfig: ParserExtraConfig) {
        this.deviceConfig = deviceConfig
    }

    fun getMenuMode() = menuMode
    fun getWristMode() = wristMode

    /**
     * Vibration intensity
     */
    fun getVibrationLevel() = vibrationLevel ?: 5

    fun getPaletteMode() = paletteMode
    fun getGoalLimit() = goalLimit
    fun getDisplayMode(): Int? {
        return displayMode
    }

    fun getBacklightLevel(): Int {
        return backlightLevel
    }

    fun getCustomDialRotate() = customDialRotate

    fun getSedentaryMode() = sedentaryMode

    fun getSportMode() = sportMode

    fun getDialOffset() = dialOffset

    fun getMaxWorldClocks() = maxWorldClocks

    /**
     * Falls back to 13 when id 5 was never parsed. The screen, brightness, vibration and
     * do-not-disturb getters likewise fall back to 0, 10, 5 and 0.
     */
    fun getHourOffset() = hourOffset ?: 13

    fun getTimezone() = timezone

    fun getScreenMode() = screenMode ?: 0

    fun getCustomBytes() = customBytes

    fun getDeviceConfig() = deviceConfig

    /**
     * Falls back to DEFAULT_PAGE_COUNT both when id 35 was never reported and when the stored
     * value lies outside [MIN_PAGE_COUNT, MAX_PAGE_COUNT]. For example, null gives 6 and 20 gives
     * 20.
     */
    fun getPageCount(): Int {
        val count = pageCount ?: DEFAULT_PAGE_COUNT

        return if (count in MIN_PAGE_COUNT..MAX_PAGE_COUNT) {
            count
        } else DEFAULT_PAGE_COUNT
    }

    fun getExtendedFlags() = extendedFlags

    fun getSleepMode() = sleepMode

    /**
     * Do not disturb mode
     */
    fun getDndMode() = dndMode ?: 0

    fun getBrightnessLevel() = brightnessLevel ?: 10

    fun getWeatherMode() = weatherMode

    fun getHeartRateMode() = heartRateMode

    fun getLightMode() = lightMode

    fun getFeatureFlags() = featureFlags

    /**
     * Reads the payload as 3-byte records: byte 0 is the id, and bytes 1 and 2 are decoded into
     * the value by BytesUtil. Integer division drops a trailing partial record, so 10 bytes yield
     * 3 records and the last byte is ignored. Ids without a branch, such as 30 or 43 to 47, are
     * skipped. For most ids, a later record overwrites an earlier one.
     */
    fun parseSettings(setting: ByteArray) {
        val count = setting.size / 3
        for (i in 0 until count) {
            val offset = i * 3
            // Masking with 0xFF keeps ids above 127 positive, so byte 0x80 reads as 128 rather
            // than -128.
            val id = setting[offset].toInt() and 0xFF
            val valueI2 = BytesUtil.bytes2Int(setting, offset + 1, 2, true)
            when (id) {
                1 -> {
                    // The goal is the raw value minus 13, capped at 499. Raw 100 gives 87; raw 600
                    // gives 587, which is cut to 499.
                    var goal = valueI2 - 13
                    if (goal >= 500) {
                        goal = 499
                    }
                    goalLimit = goal
                }
                2 -> {
                    vibrationLevel = valueI2
                }
                3 -> {
                    brightnessLevel = valueI2
                }
                4 -> {
                    maxItemCount = valueI2
                }
                5 -> {
                    hourOffset = valueI2
                }
                6 -> {
                    sportMode = valueI2
                }
                7 -> {
                    weatherMode = valueI2
                }
                8 -> {
                    heartRateMode = valueI2
                }
                9 -> {
                    sleepMode = valueI2
                }
                10 -> {
                    dndMode = valueI2
                }
                in 11 until 27 -> {
                    // id 11 starts a new list, the following ids append to it
                    val customBytes = if (id == 11) {
                        // Id 11 replaces the field with a new list. Ids 12 to 26 reach the field
                        // through the local name, which shadows it. If no id 11 came first, the
                        // local is null and those bytes are dropped. Sixteen records give at most
                        // 32 bytes.
                        mutableListOf<Byte>().also {
                            this.customBytes = it
                        }
                    } else {
                        customBytes
                    }
                    customBytes?.apply {
                        // The two value bytes are copied raw rather than as the decoded valueI2,
                        // so their wire order is kept.
                        add(setting[offset + 1])
                        add(setting[offset + 2])
                    }
                }
                27 -> {
                    // The value is dropped while deviceConfig is still null, which happens when
                    // parseSettings runs before any updateRawData or setDeviceConfig call.
                    deviceConfig?.config = valueI2
                }
                28 -> {
                    maxWorldClocks = valueI2
                }
                29 -> {
                    lightMode = valueI2
                }
                31 -> {
                    menuMode = valueI2
                }
                32 -> {
                    unitMode = valueI2
                }
                33 -> {
                    displayMode = valueI2
                }
                34 -> {
                    timezone = valueI2
                }
                35 -> {
                    // Out-of-range counts are ignored rather than clamped, so an earlier valid id
                    // 35 record in the same payload stays in effect.
                    if (valueI2 in MIN_PAGE_COUNT..MAX_PAGE_COUNT) {
                        pageCount = valueI2
                    }
                }
                36 -> {
                    sedentaryMode = valueI2
                }
                37 -> {
                    paletteMode = valueI2
                }
                38 -> {
                    wristMode = valueI2
                }
                39 -> {
                    featureFlags = valueI2
                }
                40 -> {
                    backlightLevel = valueI2
                }
                41 -> {
                    // 额外校验：0-3为有效数字，其余值强制=0
                    customDialRotate = when (valueI2) {
                        in 0..3 -> valueI2 // 有效范围：直接使用设备值
                        else -> {
                            // 无效范围（<0 或 >3）：强制=0 + 日志提示
                            Timber.w("customDialRotate invalid: $valueI2, fallback 0")
                            0
                        }
                    }
                }
                42 -> {
                    dialOffset = valueI2
                }
                48 -> {
                    extendedFlags = valueI2
                }
                49 -> {
                    screenMode = valueI2
                }
            }
        }
    }

    fun updateRawData(rawData: ByteArray?) {
        // contentEquals on the nullable arrays compares element by element and treats two nulls as
        // equal. Resending the same bytes therefore keeps the current values and skips both the
        // reset and the log.
        if (!this.rawData.contentEquals(rawData)) {
            this.rawData = rawData

            // goalLimit and timezone are not part of this reset. They keep their previous values
            // when the new payload lacks ids 1 or 34.
            vibrationLevel = null
            brightnessLevel = null
            screenMode = null
            maxItemCount = null
            hourOffset = null
            weatherMode = null
            sportMode = null
            heartRateMode = null
            sleepMode = null
            dndMode = null
            customBytes = null
            // The fresh config replaces any object passed to setDeviceConfig. A caller still
            // holding the old reference will not see later id 27 values.
            deviceConfig = ParserExtraConfig()
            lightMode = null
            menuMode = null
            unitMode = null
            displayMode = null
            pageCount = null
            sedentaryMode = null
            paletteMode = null
            wristMode = null
            featureFlags = 0
            backlightLevel = 0

            customDialRotate = 0

            dialOffset = null
            maxWorldClocks = null

            extendedFlags = 0
            // A null payload leaves every reset field cleared, with nothing parsed.
            if (rawData != null) {
                Timber.i(BytesUtil.bytes2HexStr(rawData));
                parseSettings(rawData)
            }
        }
    }

    /**
     * Get menu mode value
     * Return -1 if the corresponding type does not exist
     */
    fun getMenuModeValue(): Int {
        return menuMode ?: -1
    }

    /**
     * Get Item Count
     * 1.Return 0 when feature 271 is not supported
     * 2.Return 10 when the device does not return a value and feature 525 is not supported
     * 3.Return 100 when the device does not return a value and feature 525 is supported
     */
    fun getMaxItemCount(deviceInfo: FcDeviceInfo): Int {
        // Example: with CONTACTS supported and no id 4 record, the result is 100 if CONTACTS_100
        // is supported and 10 otherwise. A parsed id 4 value, even 0, takes precedence over both
        // defaults.
        if (!deviceInfo.isSupportFeature(FcDeviceInfo.Feature.CONTACTS)) {
            return 0
        }
        return maxItemCount ?: if (deviceInfo.isSupportFeature(FcDeviceInfo.Feature.CONTACTS_100)) 100 else 10
    }

    companion object {
        const val DEFAULT_PAGE_COUNT = 6
        const val MIN_PAGE_COUNT = 2
        const val MAX_PAGE_COUNT = 32
    }
}
