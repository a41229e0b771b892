/*
 * Wraps the device-information bytes a wearable reports and answers which features, notification
 * kinds, pages and chip platform it supports. Feature IDs fall into three groups by value: below
 * 0x100 they are checked through FlagUtil at offset 9, from 0x100 to 0x1FF through FlagUtil at
 * offset 37, and from 0x200 up in an extension block whose length sits at byte 38 and whose bits
 * start at byte 39. isSupportFeature routes each ID to the matching reader, applies a per-project
 * override first and flips a fixed set of inverted flags afterwards. icType, isSupportNotification
 * and deviceInfoWithFeatures all build on this same layout.
 */
package com.pritezo.fitcloud.sdk.v2.model.config

import com.pritezo.fitcloud.sdk.v2.model.ByteConfig
import com.pritezo.wearkit.base.utils.FlagUtil
import timber.log.Timber

class FcDeviceInfo : ByteConfig {

    companion object {

        /**
         * Byte position holding the extension block's length; the extension bits start one byte
         * later, at 39.
         */
        const val EXT2_LENGTH_INDEX = 38

        /**
         * Bases that split feature IDs into groups: an ID below group 1 is read as is, otherwise
         * the base is subtracted to get the bit index within its group (for example 547 becomes
         * extension bit 35).
         */
        const val FEATURE_GROUP_0_BASE = 0x0000
        const val FEATURE_GROUP_1_BASE = 0x0100
        const val FEATURE_GROUP_2_BASE = 0x0200

        /**
         * Length handed to ByteConfig: never below 38, so null or short input still gets room up
         * to the extension length byte. For example 20 input bytes give 38, while 60 input bytes
         * give 60.
         */
        private fun getLengthForBytes(byteArray: ByteArray?): Int {
            return if (byteArray != null) {
                if (byteArray.size < EXT2_LENGTH_INDEX) {
                    EXT2_LENGTH_INDEX
                } else {
                    byteArray.size
                }
            } else {
                EXT2_LENGTH_INDEX
            }
        }

        /**
         * Returns a fixed answer for features that must not follow the device's flags, or null.
         */
        private fun resolveFeatureOverride(info: FcDeviceInfo, feature: Int): Boolean? {
            // Checked before any flag is read, so a non-null result wins over whatever the device
            // bits and the inversion list would say.
            return when {
                // Only DIAL_COMPONENT on this single project value is forced to false; every other
                // case yields null and falls through to the flag lookup.
                feature == Feature.DIAL_COMPONENT && info.project == "000000008AA9" -> false
                else -> null
            }.also {
                // Logged only when an override applies, so the log shows why the flag bits were
                // ignored.
                if (it != null) {
                    Timber.tag("FcDeviceInfo").i("feature == $feature isSupportFeature == $it")
                }
            }
        }

        /**
         * Builds an FcDeviceInfo whose flag bits are set for the given IDs, using the same group
         * split that isSupportFeature reads, so isSupportFeature on the result reflects exactly
         * these IDs, apart from the inversion list and the override.
         */
        internal fun deviceInfoWithFeatures(features: IntArray, ext2Length: Int = 16): FcDeviceInfo {
            // Sized to hold the header, the length byte and ext2Length extension bytes: with the
            // default of 16 that is 38 + 16 + 1 = 55 bytes.
            val bytes = ByteArray(EXT2_LENGTH_INDEX + ext2Length + 1)
            // Written so isExtendedFlagSet accepts bit positions below ext2Length * 8.
            bytes[EXT2_LENGTH_INDEX] = ext2Length.toByte()
            for (feature in features) {
                when {
                    feature < FEATURE_GROUP_1_BASE -> {
                        // Group 0 IDs go to FlagUtil unchanged, with the same offset 9 that
                        // isSupportBank0Feature reads.
                        FlagUtil.setFlagEnabled(bytes, 9, feature, true)
                    }
                    feature < FEATURE_GROUP_2_BASE -> {
                        val offset = feature - FEATURE_GROUP_1_BASE
                        // Group 1 IDs are rebased to start at 0 and written with offset 37,
                        // matching isSupportBank1Feature.
                        FlagUtil.setFlagEnabled(bytes, 37, offset, true)
                    }
                    else -> {
                        // Extension IDs map to byte 39 + offset / 8 and bit offset % 8; for
                        // example TIME_FORMAT 582 gives offset 70, byte 47 and bit 6.
                        val offset = feature - FEATURE_GROUP_2_BASE
                        val position = offset / 8
                        val byte = EXT2_LENGTH_INDEX + position + 1
                        val remainingBits = offset % 8

                        // Rejects an ID whose byte lies past the array instead of indexing out of
                        // bounds; with ext2Length 4 the array has 43 bytes, so offset 35 (byte 43)
                        // throws.
                        if (byte >= bytes.size) {
                            throw IllegalArgumentException("ext2Length=$ext2Length 不足以容纳 feature=$feature 的标志位")
                        }

                        // ORs the bit in so that several IDs sharing a byte keep each other's
                        // bits.
                        bytes[byte] = (bytes[byte].toInt() or (1 shl remainingBits)).toByte()
                    }
                }
            }
            return FcDeviceInfo(bytes)
        }
    }

    @Retention(AnnotationRetention.BINARY)
    annotation class Feature {
        /**
         * Feature IDs: below 256 they are group 0 bits, 256 to 511 are group 1 offsets from 0x100,
         * and 512 and above are extension offsets from 0x200. Some names share a value and are
         * aliases, such as CALL_RECORD and AI_CALL_RECORD (601), CHAT and SPEECH_AI_OLD (535), and
         * SPEECH_AI_NEW and SUPPORT_STARBURST_AI (589).
         */
        companion object {
            const val ACCORDING_DEVICE_NOTIFICATION_CONFIG = 547
            const val ACTIVITY = 30
            const val ACTIVITY_SPORT_DURATION = 539
            const val ADVANCED_REMIND = 536
            const val AEC = 598
            const val AIR_PRESSURE = 556
            const val AI_CALL_RECORD = 601

            @Deprecated("临时兼容，后续改为internal")
            const val AI_CHAT = 599
            const val AI_CHAT_SWITCH_MODEL = 562

            @Deprecated("临时兼容，后续改为internal")
            const val AI_RECORD = 600
            const val AI_TRANSLATE_HOME = 580
            const val ALARM_NOT_ACTIVE_CLOSE = 553
            const val ALBUM = 526
            const val ALI_AGENT = 299
            const val ANCS_EMAIL = 257
            const val ANCS_EXTRA = 262
            const val ANCS_HIKE_YOUTUBE = 283
            const val ANCS_VIBER_TELEGRAM = 258
            const val APP_NOTIFICATION_TITLE = 543
            const val ASK_QUESTION_CONFIRM = 606
            const val BASE_ABILITY = 537
            const val BLOOD_PRESSURE = 2
            const val BLOOD_PRESSURE_AIR_PUMP = 21
            const val BLOOD_PRESSURE_ALARM = 261
            const val BUSINESS_CARD = 292

            @Deprecated("临时兼容，后续去掉")
            const val CALL_RECORD = 601
            const val CHANGE_CONFIG_IT_SELF = 269

            @Deprecated("Use FcSpeechAiAbility.session.isSupportDeviceScene instead of use this flag")
            const val CHAT = 535
            const val CHAT_SUPPORT_ERNIE_BOT = 548
            const val CHAT_SUPPORT_TEXT = 607
            const val CLASSROOM_MODE_SUPPORT_REPEAT_FLAG = 579
            const val COLLECTION_CODE = 291
            const val CONTACTS = 271
            const val CONTACTS_100 = 525
            const val CONTACTS_EMERGENCY = 538
            const val CRICKET_MATCH = 514
            const val CROSS_DAY_TIME_SETTINGS = 524
            const val CUSTOM_CARD = 528
            const val CUSTOM_FIND_PHONE_AUDIO = 281
            const val CUSTOM_LABEL = 300
            const val DELETE_DIAL = 551
            const val DFU_FIRMWARE_SILENT = 16
            const val DIAL_COMPONENT = 285
            const val DIAL_CUSTOM = 18
            const val DIAL_MULTIPLE = 284
            const val DIAL_PUSH = 263
            const val DND = 264
            const val DYNAMIC_HEART_RATE = 9
            const val EARPHONE_SUPPORT_CUSTOM_KEY = 574
            const val EARPHONE_SUPPORT_OTA = 575
            const val EBOOK = 527
            const val ECG = 5
            const val ECG_MEASURE = 615
            const val EUID = 557
            const val EXTENSION_CONFIG = 533
            const val EXTRA_FIRMWARE_INFO = 552
            const val FIND_DEVICE = 592
            const val FUNCTION_CONFIG_HIGH_BITS = 520
            const val GAME = 14
            const val GAME_PUSH = 287
            const val GET_SUPPORT_QR_CODE = 301
            const val GNSS_GPS = 544
            const val GPS = 24
            const val GPS_HOT_START = 515
            const val GSENSOR_DATA = 516
            const val GSENSOR_GAME_HEARTRATE = 577
            const val GUI = 286
            const val HABIT = 296
            const val HABIT_ACHIEVE_GOAL = 519
            const val HAND_WASHING_REMINDER = 277
            const val HEALTH_MONITOR_CONFIG_INTERVAL = 274
            const val HEART_RATE = 0
            const val HEART_RATE_ALARM = 260
            const val HEART_RATE_RESTING = 540
            const val HELP_SLEEP_ANALYSIS = 605
            const val HIDE_PRIVATE_BLOOD_PRESSURE = 29
            const val HIDE_STRENGTHEN_MEASUREMENT = 549
            const val HIDE_WECHAT_SPORT = 28
            const val HRV = 594
            const val INTERNAL_QR_CODE_EXTENSION_1 = 297
            const val ISOLATE_MONITOR_CONFIG = 531
            const val LCD_SHAPE = 290
            const val LOCATION = 565
            const val LOVERS = 541
            const val LOW_HEART_RATE_ALARM = 532
            const val MEASURE_DATA_SYNCABLE = 22
            const val MEDAL = 517
            const val MOCK_ECG = 270
            const val MOOD = 569
            const val MOUSE_POINT_PRESET = 559
            const val MUSIC_INFO_STATE = 597
            const val MUSLIM_WORSHIP = 550
            const val MUSLIM_WORSHIP_SUPPORT_FROM_APP = 563
            const val NAVIGATION = 521
            const val NEW_NOTIFICATION_PROTOCOL = 267
            const val NEW_SLEEP_PROTOCOL = 268
            const val NEW_SPORT_DETAIL = 558
            const val NOTIFICATION = 593
            const val NO_SCREEN_DEVICE = 603
            const val NUCLEIC_ACID_CODE = 295
            const val OFFLINE_MAP = 611
            const val OTA_NO_DISCONNECT = 542
            const val OXYGEN = 1
            const val PARENT_MODE = 564
            const val PHOTOVOLTAIC = 512
            const val PLATFORM_568X = 27
            const val PLATFORM_6621 = 15
            const val PLATFORM_8762C = 8
            const val PLATFORM_8773 = 26
            const val PLAY_OPUS = 610
            const val POWER_SAVE_MODE = 302
            const val POWER_SAVE_PERIOD = 303
            const val PRECISE_BATTERY_LEVEL = 595
            const val PRESSURE = 13
            const val PREVIEW_CAMERA = 555
            const val PREVIEW_NAVI = 554
            const val PROTECTION_REMINDER = 273
            const val QR_CODE_CONNECT = 289
            const val QR_CODE_EXTENSION_1 = 513
            const val REQUEST_LATEST_HEALTH = 265

            @Deprecated("No device support anymore")
            const val RESPIRATORY_RATE = 3
            const val SCHEDULE = 282
            const val SCHEDULE_TYPE = 518
            const val SCREEN_LOCK = 280
            const val SCREEN_VIBRATE = 17
            const val SEDENTARY_CONFIG_INTERVAL = 275
            const val SETTING_DEVICE_NAME = 278
            const val SETTING_DIAL_COMPONENT = 294
            const val SETTING_PAGE_CONFIG = 256
            const val SETTING_WEATHER_DISPLAY = 279
            const val SHUT_DOWN = 596
            const val SINGLE_GAME_RECORD = 293
            const val SLEEP = 23
            const val SLEEP_NAP = 522
            const val SLEEP_REM = 523
            const val SLEEP_SCORE = 588
            const val SONG_PUSH = 298
            const val SPEECH_AI_NEW = 589
            const val SPEECH_AI_OLD = 535
            const val SPEECH_RECOGNITION = 12
            const val SPEECH_SCO = 590
            const val SPORT = 6
            const val SPORT_CONNECTIVITY = 20
            const val SPORT_CONNECTIVITY_DISPLAY_CONFIGS = 614
            const val SPORT_CONNECTIVITY_STEPS = 578
            const val SPORT_DATA_CONFIG = 530
            const val SPORT_ITEM_EXTRA = 546
            const val SPORT_PUSH = 19
            const val SPORT_UI_EDITOR = 585
            const val STEP_EXTRA = 259
            const val SUPPORT_BT_BOND = 581
            const val SUPPORT_CLASSROOM_MODE = 571
            const val SUPPORT_DEVICE_SN_INFO = 584
            const val SUPPORT_EARPHONE_COMMAND = 583
            const val SUPPORT_FESTIVAL_BLESSING = 570
            const val SUPPORT_GAMEPLAY_TIMES = 566
            const val SUPPORT_LANGUAGE_LIST = 567
            const val SUPPORT_OFFLINE_SPEECH = 586

            @Deprecated("临时兼容，后续去掉")
            const val SUPPORT_STARBURST_AI = 589

            @Deprecated("临时兼容，后续去掉")
            const val SUPPORT_STARBURST_SCO = 590
            const val SUPPORT_UGREEN_DANMU = 612
            const val SYNC_VOLUME_INFO = 572
            const val TAKE_PHOTO_CONTROL = 604
            const val TELEPHONY_MISSED = 288
            const val TELEPHONY_NOTIFICATION_NUMBER = 573
            const val TEMPERATURE = 10
            const val TIME_FORMAT = 582
            const val TI_ECG = 272
            const val PRITEZO_OTA = 534
            const val TP_FILE_CLIENT = 608
            const val TP_FILE_PULL = 609
            const val TP_UPGRADE = 266
            const val USAGE_COUNT = 560
            const val USAGE_COUNT_WITH_TIMESTAMP = 561
            const val VITALITY = 587
            const val WEATHER = 4
            const val WEATHER_FORECAST = 276
            const val WEATHER_HOURS = 545
            const val WECHAT_SPORT = 7
            const val WOMEN_HEALTH = 11
            const val XMLY = 602
        }
    }

    /**
     * Passes the padded length from getLengthForBytes together with the raw bytes; a null array is
     * accepted and leaves bytes null, which every reader below treats as no support.
     */
    constructor(initBytes: ByteArray?) : super(getLengthForBytes(initBytes), initBytes)

    /**
     * Chip platforms reported by icType; IC_579X only comes from an explicit byte, while the
     * others are derived from the platform feature flags.
     */
    enum class IcType {
        IC_UNKNOWN,
        IC_8762C,
        IC_6621,
        IC_8773,
        IC_568X,
        IC_579X,
    }

    /**
     * Reads bit index % 8 of extension byte 39 + index / 8. It returns false when the array is
     * shorter than 40 bytes, when the byte lies beyond the length stored at byte 38, or when it
     * lies past the array end. For example, index 35 with a length of 16 reads byte 43, bit 3.
     */
    private fun isExtendedFlagSet(index: Int): Boolean {
        return bytes?.run {
            if (size < 40) return false
            val ext2Length = get(EXT2_LENGTH_INDEX)
            val position = index / 8
            // The declared length limits the bits: with a stored length of 4, indexes of 32 and
            // above read as false even when the array is longer.
            if (position >= ext2Length) {
                return false
            }
            val readIndex = position + EXT2_LENGTH_INDEX + 1
            if (readIndex >= size) {
                return false
            }
            val byte = get(readIndex)
            (1 shl (index % 8) and byte.toInt()) > 0
        } ?: false
    }

    /**
     * Only indexes 0 to 31 are looked up; anything higher in the group 0 range returns false
     * without touching the bytes.
     */
    fun isSupportBank0Feature(index: Int): Boolean {
        return bytes?.let {
            if (index > 31) return false
            FlagUtil.isFlagEnabled(it, 9, index)
        } ?: false
    }

    /**
     * Only offsets 0 to 47 are looked up, which covers the IDs 256 to 303; higher offsets return
     * false.
     */
    fun isSupportBank1Feature(index: Int): Boolean {
        return bytes?.let {
            if (index > 47) return false
            FlagUtil.isFlagEnabled(it, 37, index)
        } ?: false
    }

    /**
     * Resolves a feature ID to true or false in three steps, in this order: the project override,
     * then the group lookup, then inversion of the listed flags, and it logs every result. When
     * bytes is null the lookup gives false, so the inverted features then report true.
     */
    fun isSupportFeature(feature: Int): Boolean {
        var override = resolveFeatureOverride(this, feature)
        if (override != null) {
            return override
        }

        val result = when {
            feature < FEATURE_GROUP_1_BASE -> isSupportBank0Feature(feature)
            // Subtracting the base turns, for example, ANCS_EXTRA 262 into bank 1 index 6.
            feature < FEATURE_GROUP_2_BASE -> isSupportBank1Feature(feature - FEATURE_GROUP_1_BASE)
            else -> isExtendedFlagSet(feature - FEATURE_GROUP_2_BASE)
        }
        // An inverted feature is supported when its bit is clear; for example SLEEP (23) with bank
        // 0 bit 23 unset returns true.
        when (feature) {
            // The device reports these flags inverted
            Feature.DIAL_CUSTOM,
            Feature.SLEEP,
            Feature.ACTIVITY,
            Feature.SETTING_PAGE_CONFIG,
            Feature.SETTING_DIAL_COMPONENT,
            Feature.TIME_FORMAT,
            Feature.MUSIC_INFO_STATE,
            Feature.XMLY,
            Feature.TAKE_PHOTO_CONTROL,
            Feature.FIND_DEVICE,
            Feature.NOTIFICATION -> !result
            else -> result
        }.let {
            Timber.tag("FcDeviceInfo")
                    .i("feature == $feature isSupportFeature == $it")
            return it
        }
    }

    @Deprecated(
        "Using this method to determine new types may not be correct",
        ReplaceWith("fcSDK.notificationAbility.isSupportNotification(flag)")
    )
    /**
     * Maps a notification flag to support. Flags 0 to 4, 8, 9, 10, 12 and 31 are always true,
     * while the others depend on ANCS or telephony features. For example flag 15 needs ANCS_EXTRA
     * or ANCS_VIBER_TELEGRAM, and any flag not listed, such as 17, returns false.
     */
    fun isSupportNotification(flag: Int): Boolean {
        return if (flag in 0..4 || flag == 8 || flag == 9 || flag == 10 || flag == 12 || flag == 31) {
            true
        } else if (flag == 14) {
            isSupportFeature(Feature.ANCS_EXTRA) || isSupportFeature(Feature.ANCS_EMAIL)
        } else if (flag == 15 || flag == 16) {
            isSupportFeature(Feature.ANCS_EXTRA) || isSupportFeature(Feature.ANCS_VIBER_TELEGRAM)
        } else if (flag == 11 || flag == 13 || flag == 5 || flag == 6 || flag == 7 || flag == 18) {
            isSupportFeature(Feature.ANCS_EXTRA)
        } else if (flag == 19 || flag == 20) {
            isSupportFeature(Feature.ANCS_HIKE_YOUTUBE)
        } else if (flag == 21 || flag == 22 || flag == 23) {
            isSupportFeature(Feature.TELEPHONY_MISSED)
        }
        else false
    }

    /** True before the device sent its information: every feature then reads as unsupported. */
    fun isSimulated(): Boolean = bytes == null

    /**
     * These identity strings are read through getHexStr at fixed header positions; project is the
     * value resolveFeatureOverride compares.
     */
    val patch: String
            get() = getHexStr(14, 6)

    val project: String
            get() = getHexStr(0, 6)

    val app: String
            get() = getHexStr(24, 4)

    val flash: String
            get() = getHexStr(20, 4)

    /**
     * Passes the flag straight to FlagUtil with offset 13; there is no range limit here, unlike
     * the bank readers.
     */
    fun isSupportPage(flag:Int): Boolean {
        return bytes?.let {
            FlagUtil.isFlagEnabled(it, 13, flag)
        } ?: false
    }

    /**
     * An explicit chip byte takes precedence over the platform feature flags, and the flags are
     * only consulted when that byte is absent or zero.
     */
    val icType: IcType
        get() {
            bytes?.run {
                // Byte 38 can only be read when the array is longer than 38; otherwise the run
                // block is left and the platform flags decide.
                if (size <= EXT2_LENGTH_INDEX) return@run
                // The chip byte sits 43 positions past the unsigned extension length, so a length
                // of 16 gives index 59, five bytes after the extension block ends at 54; the
                // 55-byte arrays from deviceInfoWithFeatures are too short and fall through.
                val index = (get(38).toInt() and 0xff) + 43
                if (size <= index) return@run
                // A value of 1 means IC_579X, 0 leaves the platform flags to decide, and any other
                // value ends at IC_UNKNOWN without reading the flags.
                when (get(index).toInt() and 0xff) {
                    1 -> {
                        return IcType.IC_579X
                    }
                    0 -> {
                        // Not stored explicitly; fall back to the platform flags
                    }
                    else -> {
                        return IcType.IC_UNKNOWN
                    }
                }
            }
            // The order matters when a device sets several platform flags: 568X wins over 8773,
            // then 6621, then 8762C.
            return if (isSupportFeature(Feature.PLATFORM_568X)) {
                IcType.IC_568X
            } else if (isSupportFeature(Feature.PLATFORM_8773)) {
                IcType.IC_8773
            } else if (isSupportFeature(Feature.PLATFORM_6621)) {
                IcType.IC_6621
            } else if (isSupportFeature(Feature.PLATFORM_8762C)) {
                IcType.IC_8762C
            } else {
                IcType.IC_UNKNOWN
            }
        }
}
