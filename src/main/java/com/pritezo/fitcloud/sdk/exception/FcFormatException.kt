package com.pritezo.fitcloud.sdk.exception

import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket

/** A packet from the device that does not have the layout its command needs. */
class FcFormatException : FcException {
    constructor(packet: FcProtocolPacket?) : super("Format error:$packet")
    constructor(message: String) : super(message)
}
