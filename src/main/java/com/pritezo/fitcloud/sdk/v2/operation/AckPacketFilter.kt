/*
 * Accepts only packets with command 8 and key 4, which TextNotifyOperation.sendHeader waits for as
 * the device's answer to its 8/3 header.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import io.reactivex.rxjava3.functions.Predicate

internal class AckPacketFilter : Predicate<FcProtocolPacket> {
    companion object {
        val instance = AckPacketFilter()
    }

    override fun test(it: FcProtocolPacket): Boolean {
        return it.cmdId == 8.toByte()
                && it.keyId == 4.toByte()
    }
}
