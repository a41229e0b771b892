package com.pritezo.aibuds.earphone

import com.galvozo.devicemanager.DeviceCommManager

/**
 * Cuts the bytes read from the device into whole frames: the device manager's (a type in the low
 * four bits of the first byte, the little-endian payload length at bytes 2-3) and the AI and
 * pay-certification frames of [AICmdUtils]. A partial frame waits for the next chunk; a byte that
 * starts neither is dropped.
 */
class PacketParser {
    private var buffer = ByteArray(0)

    @Synchronized
    fun feedData(data: ByteArray): List<ByteArray> {
        buffer += data
        val packets = ArrayList<ByteArray>()
        var start = 0
        while (start < buffer.size) {
            val rest = buffer.copyOfRange(start, buffer.size)
            val length = when {
                rest[0] == 0x55.toByte() && (rest.size < 2 || rest[1] == 0xAA.toByte()) ->
                    AICmdUtils.frameLength(rest, rest.size).takeIf { it > 0 } ?: break
                (rest[0].toInt() and 0x0F) in DeviceCommManager.TYPE_REQUEST..DeviceCommManager.TYPE_ERROR ->
                    if (rest.size < DeviceCommManager.HEADER_SIZE) break
                    else DeviceCommManager.HEADER_SIZE + ((rest[2].toInt() and 0xFF) or ((rest[3].toInt() and 0xFF) shl 8))
                else -> {
                    start++
                    continue
                }
            }
            if (rest.size < length) break
            packets += rest.copyOfRange(0, length)
            start += length
        }
        buffer = buffer.copyOfRange(start, buffer.size)
        return packets
    }

    @Synchronized
    fun reset() {
        buffer = ByteArray(0)
    }
}
