package com.pritezo.fitcloud.sdk.v2.features

/**
 * The features the SDK runs by itself when they are switched on: set the watch's time and language,
 * answer media, music and call controls, the sensor games, the Ali agent, WeChat pay and the GPS
 * hot start. [cacheFlags] non-zero keeps the watch's settings between links.
 */
class FcBuiltInFeatures {
    var autoSetTime: Boolean = true
    var autoSetLanguage: Boolean = true
    var mediaControl: Boolean = false
    var musicControl: Boolean = false
    var telephonyControl: Boolean = false
    var aliAgent: Boolean = false
    var wechatPay: Boolean = false
    var sensorGameApiKey: String? = null
    var cacheFlags: Int = 0
    var gpsHotStartProvider: FcGpsHotStartProvider? = null
}
