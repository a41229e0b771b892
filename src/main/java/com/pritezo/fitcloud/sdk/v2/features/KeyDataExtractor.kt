package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import io.reactivex.rxjava3.functions.Function

/**
 * Extractor for key data from FcProtocolPacket.
 *
 * This class provides functionality to extract the key data from a packet,
 * handling null cases by returning an empty byte array.
 */
internal object KeyDataExtractor : Function<FcProtocolPacket, ByteArray> {

    override fun apply(packet: FcProtocolPacket) = packet.extractKeyData()
}

/**
 * Extracts the key data from the packet.
 *
 * @return The key data as a ByteArray if present, otherwise an empty ByteArray.
 */
private fun FcProtocolPacket.extractKeyData(): ByteArray {
    return keyData ?: byteArrayOf()
}
