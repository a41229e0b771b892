/*
 * Accepts only packets with command 8 and key -63, the replies ScheduleListOperation collects
 * after its 8/-64 request.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import io.reactivex.rxjava3.functions.Predicate

internal class ScheduleReplyFilter : Predicate<FcProtocolPacket> {
    companion object {
        val instance = ScheduleReplyFilter()
    }

    override fun test(it: FcProtocolPacket): Boolean {
        return it.cmdId == 8.toByte()
                && it.keyId == (-63).toByte()
    }
}
