// Stand-in for the glasses/watch vendor SDK's device facts (com.base.sdk.entity.settings), not
// served: plain data, as the device answers the device-info node.
package com.base.sdk.entity.settings

data class WmDeviceInfo(
    val deviceId: String,
    val deviceName: String,
    val model: String,
    val version: String,
    val bluetoothName: String,
    val macAddress: String,
    val hardwareVersion: String,
    /** Such as "w320h386". */
    val screen: String,
    val screenShape: Int,
    val dialMaxCount: Int,
    val contactMaxCount: Int,
    val alarmMaxCount: Int,
    val musicFormat: Int,
    val protocolVersion: Int,
    val batteryCapacity: Int,
    val customerId: Int,
    val buildTime: String
)
