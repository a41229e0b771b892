/*
 * Accepts only command-5 packets whose key is from 81 to 87 inclusive, the seven replies
 * SleepRawDataOperation gathers in order.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import io.reactivex.rxjava3.functions.Predicate

internal class SleepRawPacketFilter : Predicate<FcProtocolPacket> {
    companion object {
        val instance = SleepRawPacketFilter()
    }

    override fun test(it: FcProtocolPacket): Boolean {
        return it.cmdId == 5.toByte()
                && it.keyId >= 81
                && it.keyId <= 87
    }
}
