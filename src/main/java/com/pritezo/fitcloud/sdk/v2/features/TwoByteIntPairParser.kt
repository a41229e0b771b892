package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import io.reactivex.rxjava3.functions.Function

/**
 * Parser for two-byte integer pair packets
 *
 * This class provides functionality for parsing data packets that contain two unsigned bytes:
 * 1. Parses the first byte as an unsigned integer
 * 2. Parses the second byte as an unsigned integer
 * 3. Returns both values as a Pair<Int, Int>
 */
internal object TwoByteIntPairParser : Function<FcProtocolPacket, Pair<Int, Int>> {

    override fun apply(packet: FcProtocolPacket) = packet.parseTwoByteInts()
}

/**
 * Parses two-byte integer pair data from the packet's keyData field.
 *
 * Data format: [first_byte][second_byte]
 * - First byte: first unsigned integer value (0-255)
 * - Second byte: second unsigned integer value (0-255)
 *
 * The parsing process:
 * 1. Validates that keyData exists and has at least 2 bytes
 * 2. Reads the first byte and converts it to unsigned integer
 * 3. Reads the second byte and converts it to unsigned integer
 * 4. Returns a Pair containing both values
 *
 * Example: [0x05, 0x0A] -> [5, 10]
 * Example: [0xFF, 0x00] -> [255, 0]
 *
 * @return Pair<Int, Int> containing the two unsigned integer values
 * @throws FcFormatException if data format is invalid or insufficient
 */
private fun FcProtocolPacket.parseTwoByteInts(): Pair<Int, Int> {
    // Validate that keyData exists and has at least 2 bytes
    val keyData = keyData
    if (keyData == null || keyData.size < 2) {
        throw FcFormatException(this)
    }

    return Pair(
        // Convert first byte to unsigned integer
        keyData[0].toInt() and 0xFF,
        // Convert second byte to unsigned integer
        keyData[1].toInt() and 0xFF
    )
}
