package com.pritezo.wearkit.apis.model.config

import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.apis.model.data.WKSleepAlgorithm

/**
 * What the connected device told about itself. Every member has a value for a device that tells
 * nothing (a kit without a screen or sleep data keeps them).
 */
interface WKDeviceInfo {
    val type: WKDeviceType? get() = null
    val model: String get() = ""
    val version: String get() = ""
    val shape: WKShape get() = WKShape(0, 0, 0, 0)

    /** The algorithm that turns the device's sleep items into daily summaries. */
    val sleepAlgorithm: WKSleepAlgorithm get() = WKSleepAlgorithm.FITCLOUD_DEFAULT

    /** Whether the device has the feature [type] (a kit's own numbering). */
    fun isSupport(type: Int): Boolean = false
}
