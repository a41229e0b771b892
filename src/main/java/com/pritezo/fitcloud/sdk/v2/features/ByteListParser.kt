package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import io.reactivex.rxjava3.functions.Function

/**
 * Parser for byte list configuration packet
 *
 * This class provides functionality for parsing byte list data:
 * 1. Parse size field from the first byte
 * 2. Extract all subsequent valid bytes from the data
 * 3. Return as a list of byte values
 *
 * The parsing handles edge cases such as empty data and size mismatches,
 * returning an empty list for empty data and throwing an exception for invalid data.
 */
internal object ByteListParser : Function<FcProtocolPacket, List<Byte>> {

    override fun apply(packet: FcProtocolPacket) = packet.parseByteList()
}

/**
 * Parses byte list configuration data.
 *
 * The parsing algorithm processes the packet data as follows:
 * 1. If the keyData is null or empty, returns an empty list
 * 2. Reads the first byte as the size field
 * 3. If size >= data length, throws FcFormatException (invalid data)
 * 4. Reads the next 'size' bytes and returns them as a list
 *
 * @return List of byte values, empty list for empty data, or throws exception for invalid data
 * @throws FcFormatException if the size field indicates more data than available
 */
private fun FcProtocolPacket.parseByteList(): List<Byte> {
    val keyData = keyData
    if (keyData == null || keyData.isEmpty()) {
        return emptyList()
    }

    // Parse the size field from the first byte
    val size = keyData[0].toInt() and 0xFF

    // Validate that the size doesn't exceed available data
    if (size >= keyData.size) {
        throw FcFormatException(this)
    }

    // Extract subsequent 'size' bytes
    val items = ArrayList<Byte>()
    for (i in 1 until 1 + size) {
        items.add(keyData[i])
    }

    return items
}
