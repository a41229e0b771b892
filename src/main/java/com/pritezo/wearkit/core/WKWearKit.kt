/*
 * Builds the public WKWearKit with one DataStore and BluetoothHelper shared by all builders;
 * several builders are wrapped in ProxyWearKit.
 */
package com.pritezo.wearkit.core

import com.pritezo.wearkit.apis.WKWearKit
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.core.data.DataStore

var TAG_PREFIX = "WK#"

fun buildWKWearKit(builders: List<WKWearKit.Builder>): WKWearKit {
    // At least one builder is needed; the first builder's application serves every kit.
    if (builders.isEmpty()) throw IllegalArgumentException()
    val application = builders[0].application
    val dataStore = DataStore(application)
    val bluetoothHelper = BluetoothHelper.newInstance(application, TAG_PREFIX)

    return if (builders.size == 1) {
        builders[0].build(dataStore, bluetoothHelper)
    } else {
        ProxyWearKit(application, builders, dataStore, bluetoothHelper)
    }
}
