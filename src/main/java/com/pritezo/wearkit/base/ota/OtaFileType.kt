/*
 * Declares the file type codes that OtaSender.sendCustomFile accepts, as a source-only Android
 * IntDef annotation, so lint can flag an Int argument that is not one of these constants.
 */
package com.pritezo.wearkit.base.ota

import androidx.annotation.IntDef

/**
 * Lint accepts only the constants listed here, so a new code must be added both to this list and
 * to the companion object.
 */
@IntDef(
    OtaFileType.ANY, OtaFileType.FIRMWARE, OtaFileType.MFT,
    OtaFileType.UI, OtaFileType.FONT,
    OtaFileType.WATCHFACE, OtaFileType.WATCHFACE_BUNDLE,
    OtaFileType.GAME, OtaFileType.GAME_BUNDLE,
    OtaFileType.SPORT, OtaFileType.SPORT_BUNDLE,
    OtaFileType.NATIVE_WATCHFACE, OtaFileType.NATIVE_GAME, OtaFileType.NATIVE_SPORT, OtaFileType.NATIVE_LOGO, OtaFileType.NATIVE_CUSTOM,
    OtaFileType.DIFF_4G, OtaFileType.GPS_EPO,
    OtaFileType.WATCHFACE_PREVIEW_JPG, OtaFileType.NVDS, OtaFileType.CALL_BG,
    OtaFileType.JL_7014, OtaFileType.MP3, OtaFileType.LOCAL_MUSIC_MP3, OtaFileType.OPUS_RECORD, OtaFileType.OFFLINE_MAP,
)
/**
 * With SOURCE retention the check exists only at build time, so at run time any Int reaches the
 * annotated parameter unchanged.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class OtaFileType {
    companion object {
        /**
         * The codes run from 0 to 25 with no gaps, and each one is distinct.
         */
        const val ANY = 0
        const val FIRMWARE = 1
        const val MFT = 2
        const val UI = 3
        const val FONT = 4
        const val WATCHFACE = 5
        const val WATCHFACE_BUNDLE = 6
        const val GAME = 7
        const val GAME_BUNDLE = 8
        const val SPORT = 9
        const val SPORT_BUNDLE = 10
        const val NATIVE_WATCHFACE = 11
        const val NATIVE_GAME = 12
        const val NATIVE_SPORT = 13
        const val NATIVE_LOGO = 14
        const val NATIVE_CUSTOM = 15
        const val DIFF_4G = 16
        const val GPS_EPO = 17
        const val WATCHFACE_PREVIEW_JPG = 18
        const val NVDS = 19
        const val CALL_BG = 20
        const val JL_7014 = 21
        const val MP3 = 22
        const val LOCAL_MUSIC_MP3 = 23
        const val OPUS_RECORD = 24
        const val OFFLINE_MAP = 25
    }
}
