package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import io.reactivex.rxjava3.functions.Function

/**
 * Parser for unsigned byte list packets
 *
 * This class provides functionality for parsing data containing a list of unsigned bytes:
 * 1. Parses the size field from the first byte as unsigned
 * 2. Converts following bytes to unsigned int values
 * 3. Returns a list of unsigned integer values
 */
internal object UnsignedByteListParser : Function<FcProtocolPacket, List<Int>> {

    override fun apply(packet: FcProtocolPacket) = packet.parseUnsignedByteList()
}

/**
 * Parses unsigned byte list data from the packet's keyData field.
 *
 * Data format: [size: 1 byte unsigned][byte data: size bytes]
 * - First byte contains the size of the array (unsigned)
 * - Following bytes contain the byte values (as unsigned integers)
 *
 * The parsing process:
 * 1. Validates that keyData is not empty
 * 2. Reads the size from the first byte (as unsigned)
 * 3. Validates that sufficient data exists (1 + size bytes)
 * 4. Converts each byte to unsigned int and adds to result list
 * 5. Returns the list of unsigned integer values
 *
 * @return List of unsigned integer values
 * @throws FcFormatException if data format is invalid or size validation fails
 */
private fun FcProtocolPacket.parseUnsignedByteList(): List<Int> {
    val keyData = keyData
    if (keyData == null || keyData.isEmpty()) {
        throw FcFormatException(this)
    }

    // Parse the size from the first byte (as unsigned)
    val size = keyData[0].toInt() and 0xFF

    // Validate that sufficient data exists: 1 byte (size) + size bytes (data)
    if ((1 + size) > keyData.size) {
        throw FcFormatException(this)
    }

    // Convert bytes to unsigned int values
    val items = ArrayList<Int>(size)
    for (i in 1..size) {
        items.add(keyData[i].toInt() and 0xFF)
    }

    return items
}
