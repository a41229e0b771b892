package com.pritezo.wearkit.prototb.internal.packet.serialization

import com.polidea.rxandroidble3.exceptions.BleException

/**
 * The [PacketProtocol] of one connection; [release] ends it when the link is lost.
 */
interface PacketSerializer : PacketProtocol {
    fun release(disconnectedException: BleException)
}
