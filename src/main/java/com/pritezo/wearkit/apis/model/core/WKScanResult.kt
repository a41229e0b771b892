/*
 * Holds one device found during a scan, with its name, signal strength and project numbers.
 */
package com.pritezo.wearkit.apis.model.core

import android.bluetooth.BluetoothDevice

/**
 * 设备搜索结果
 */
data class WKScanResult(
    val device: BluetoothDevice,
    val name: String?,
    val rssi: Int,
    val projectNum: String = "",
    val subProjectNum: Int = 0
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as WKScanResult
        if (device != other.device) return false
        if (name != other.name) return false
        if (rssi != other.rssi) return false
        if (projectNum != other.projectNum) return false
        if (subProjectNum != other.subProjectNum) return false
        return true
    }

    /**
     * Only the device is hashed, while equals compares all five fields. Results that differ only
     * in rssi are therefore unequal but share a hash, so a hash set keeps both.
     */
    override fun hashCode(): Int {
        return device.hashCode()
    }
}
