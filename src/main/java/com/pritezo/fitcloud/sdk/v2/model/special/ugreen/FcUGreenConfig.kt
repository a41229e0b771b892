package com.pritezo.fitcloud.sdk.v2.model.special.ugreen

/**
 * UGreen config
 */
data class FcUGreenConfig(
    /**
     * Desk mode is turned on
     */
    val deskModeEnabled: Boolean,

    /**
     * Key function
     */
    val keyFunction: Int,

    /**
     * Keep the vertical screen lighting in all screens
     */
    val keepScreenOnPages: Int,

    val lyricTheme: Int,

    val lyricColor: Int,
)
