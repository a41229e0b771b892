package com.pritezo.wearkit.apis.model.data

import com.pritezo.wearkit.apis.model.core.WKDeviceType

/** The device whose data is stored or asked for. */
interface WKSyncSource {
    val deviceType: WKDeviceType
    val deviceAddress: String
    val deviceToken: String
}

/** Data of one sync [type] read from the device ([data] null when it had none). */
interface WKSyncData : WKSyncSource {
    val type: Int
    val data: Any?
}

/** The [WKSyncData] that the kits hand out. */
data class ExternalSyncData(
    override val deviceType: WKDeviceType,
    override val deviceAddress: String,
    override val deviceToken: String,
    override val type: Int,
    override val data: Any?,
) : WKSyncData
