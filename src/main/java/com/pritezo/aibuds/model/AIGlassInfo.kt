/*
 * Groups a device's name, model, Bluetooth name and address, and identifier.
 */
package com.pritezo.aibuds.model

data class AIGlassInfo(
    val deviceName: String,
    val model: String,
    val bluetoothName: String,
    val bluetoothAddress: String,
    val deviceId: String
)
