package com.pritezo.fitcloud.sdk.internal.ability.speech

import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.PacketSender
import io.reactivex.rxjava3.core.Completable

/** The two speech commands of the AI dial and picture flow (group 8). */
internal object SpeechCommands {

    /**
     * Sends [text] with a status [code] (8/0x2C). Payload: 2-byte big-endian length, the UTF-8
     * text cut to [maxBytes] bytes, then the code.
     */
    fun buildTextPacket(connector: FcConnectorImpl, code: Byte, text: String, maxBytes: Int): Completable =
        connector.sendText(code, text, maxBytes)

    /** Sends a one-byte status of the picture or dial flow (8/0x2F): 0 ok, 1 offline, 0xFF failed. */
    fun sendByteCommand(connector: FcConnectorImpl, command: Byte): Completable =
        connector.sendSingleByte(command)
}

// Payload: 2-byte big-endian length, UTF-8 text (truncated to maxBytes), then the command byte.
internal fun FcConnectorImpl.sendText(command: Byte, text: String, maxBytes: Int): Completable {
    val bytes = text.toByteArray(Charsets.UTF_8)
    // The limit counts bytes, not characters: "héllo" is 6 bytes, so maxBytes 3 keeps "hé".
    var len = bytes.size.coerceAtMost(maxBytes.coerceAtLeast(0))
    // Step back to a character boundary so a multi-byte character is never split.
    while (len in 1 until bytes.size && (bytes[len].toInt() and 0xC0) == 0x80) len--
    val data = ByteArray(2 + len + 1)
    // High byte first; len 300 is written as 0x01, 0x2C.
    data[0] = ((len shr 8) and 0xFF).toByte()
    data[1] = (len and 0xFF).toByte()
    System.arraycopy(bytes, 0, data, 2, len)
    data[data.size - 1] = command
    return PacketSender.send(8, 44, data, this)
}

internal fun FcConnectorImpl.sendSingleByte(command: Byte): Completable {
    return PacketSender.send(8, 47, byteArrayOf(command), this)
}

/** The largest text (in UTF-8 bytes) one speech text packet may hold on the connected watch. */
internal object SpeechTextSupport {
    fun maxTextPacketSize(connector: FcConnectorImpl): Int = SpeechAiAbilityImpl.getSpeechDataSize(connector)

    fun maxTextBytes(connector: FcConnectorImpl): Int = maxTextPacketSize(connector)

    fun maxTextLength(connector: FcConnectorImpl): Int = maxTextPacketSize(connector)

    fun resolveMode(connector: FcConnectorImpl): Int = maxTextPacketSize(connector)
}
