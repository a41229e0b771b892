package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import io.reactivex.rxjava3.functions.Function

/**
 * Parser for unsigned byte array data packets
 *
 * This class provides functionality for parsing unsigned byte array data from FcProtocolPacket:
 * 1. Parses the size field (first byte) to determine array length
 * 2. Converts signed bytes to unsigned integers
 * 3. Returns an IntArray containing the unsigned byte values
 *
 * Each byte is treated as an unsigned value (0-255) rather than the default signed byte (-128 to 127).
 */
internal object UnsignedByteArrayParser : Function<FcProtocolPacket, IntArray> {

    override fun apply(packet: FcProtocolPacket) = packet.parseUnsignedBytes()
}

/**
 * Parses unsigned byte array data from the packet's keyData field.
 *
 * Data format: [size: 1 byte unsigned][data: size bytes]
 * - First byte contains the array size (unsigned)
 * - Following bytes contain the actual data values
 *
 * The parsing process:
 * 1. Validates that keyData is not empty
 * 2. Reads the size from the first byte (unsigned)
 * 3. Validates that sufficient data exists (1 + size bytes)
 * 4. Converts each byte to an unsigned integer
 * 5. Returns an IntArray with the converted values
 *
 * Example: [0x03, 0xFF, 0x7F, 0x80] -> [255, 127, 128]
 *
 * @return IntArray containing unsigned byte values
 * @throws FcFormatException if data format is invalid or size validation fails
 */
private fun FcProtocolPacket.parseUnsignedBytes(): IntArray {
    // Validate that keyData is not empty
    val keyData = keyData
    if (keyData == null || keyData.isEmpty()) {
        throw FcFormatException(this)
    }

    // Parse the size from the first byte
    val size = keyData[0].toInt() and 0xFF
    if (size <= 0) {
        return IntArray(0)
    }

    // Validate that sufficient data exists: 1 byte (size) + size bytes (data)
    if (keyData.size < 1 + size) {
        throw FcFormatException(this)
    }

    // Convert bytes to unsigned integers
    return IntArray(size) {
        keyData[1 + it].toInt() and 0xFF
    }
}
