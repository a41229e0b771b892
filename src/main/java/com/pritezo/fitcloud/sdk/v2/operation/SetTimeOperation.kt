/*
 * Sends a set-time request built from the phone's current clock; receive returns null, so this
 * operation names no reply packet.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.internal.adapter.FcAbsResponseOperation
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.protocol.ProtocolPacketCodec

internal class SetTimeOperation : FcAbsResponseOperation<Unit>() {

    /**
     * A getter, so the time is read each time send is read, not when the operation is created.
     */
    override val send: FcProtocolPacket get() {
        return ProtocolPacketCodec.buildSetTimeRequest(System.currentTimeMillis())
    }

    override val receive: FcProtocolPacket? get() {
        return null
    }
}
