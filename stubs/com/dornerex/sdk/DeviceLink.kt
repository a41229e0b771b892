// Part of the stand-in for the glasses/watch vendor SDK (not served), no part of that SDK: the
// link to the device under SJUniWatch. The device (a test, or a run that plays it) takes each
// packet written here and answers through SJUniWatch.onDeviceData.
package com.dornerex.sdk

fun interface DeviceLink {
    fun write(packet: ByteArray)
}
