/*
 * Accepts only packets with command 8 and key 7, the single reply sendItems waits for after all
 * tag packets.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import io.reactivex.rxjava3.functions.Predicate

internal class StatusReplyFilter : Predicate<FcProtocolPacket> {
    companion object {
        val instance = StatusReplyFilter()
    }

    override fun test(it: FcProtocolPacket): Boolean {
        return it.cmdId == 8.toByte()
                && it.keyId == 7.toByte()
    }
}
