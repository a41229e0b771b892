package com.pritezo.wearkit.prototb.internal.builtin

import com.pritezo.wearkit.prototb.internal.operation.ChunkedPacketOperation
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket

/**
 * Raw bytes sent on the stream command (6) under [key], from [offset] on, in packets of at most
 * [ProtocolPacket.MAX_PAYLOAD] bytes.
 */
internal class Payload(
    private val data: ByteArray,
    private val offset: Int = 0,
    key: Int,
) : ChunkedPacketOperation.PacketEncoder {

    override val key: Byte = key.toByte()

    override val cmd: Byte = 6

    override val totalLength: Int
        get() = data.size - offset

    override val maxChunkSize: Int
        get() = ProtocolPacket.MAX_PAYLOAD

    override fun sliceBytes(start: Int, end: Int): ByteArray = data.copyOfRange(offset + start, offset + end)
}
