package com.pritezo.fitcloud.sdk.internal.ability.speech

import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.PacketSender
import io.reactivex.rxjava3.core.Completable

// Payload: 2-byte big-endian length, UTF-8 text (truncated to maxBytes), then the command byte.
private fun FcConnectorImpl.sendText(command: Byte, text: String, maxBytes: Int): Completable {
    val bytes = text.toByteArray(Charsets.UTF_8)
    // The limit counts bytes, not characters: "héllo" is 6 bytes, so maxBytes 3 keeps "hé".
    val len = bytes.size.coerceAtMost(maxBytes)
    val data = ByteArray(2 + len + 1)
    // High byte first; len 300 is written as 0x01, 0x2C.
    data[0] = ((len shr 8) and 0xFF).toByte()
    data[1] = (len and 0xFF).toByte()
    System.arraycopy(bytes, 0, data, 2, len)
    data[data.size - 1] = command
    return PacketSender.send(8, 44, data, this)
}

private fun FcConnectorImpl.sendSingleByte(command: Byte): Completable {
    return PacketSender.send(8, 47, byteArrayOf(command), this)
}
