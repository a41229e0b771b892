package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import io.reactivex.rxjava3.functions.Function

/**
 * Parser for disabled flag packet
 *
 * This class provides functionality for parsing device disabled flag data:
 * 1. Parse disabled flag from keyData
 * 2. Convert byte value to boolean
 * 3. Return disabled flag if data is valid
 * 4. Throw exception if data is invalid
 */
internal object DisabledFlagParser : Function<FcProtocolPacket, Boolean> {

    override fun apply(packet: FcProtocolPacket) = packet.parseDisabledFlag()
}

/**
 * Parses disabled flag data from the packet's keyData field.
 *
 * The parsing process:
 * 1. Validates that keyData exists and has at least 1 byte
 * 2. Reads the disabled flag from the first byte
 * 3. Converts byte value to boolean and returns the result
 * 4. Throws exception if data is invalid
 *
 * The flag interpretation:
 * - If byte value is 0, returns true
 * - For any other value, returns false
 *
 * @return true if the first byte is 0, false otherwise
 * @throws FcFormatException if the key data is null or empty
 */
private fun FcProtocolPacket.parseDisabledFlag(): Boolean {
    // Validate that keyData exists and has at least 1 byte
    val keyData = keyData
    if (keyData == null || keyData.isEmpty()) {
        throw FcFormatException(this)
    }

    // Read the flag from the first byte
    return keyData[0].toInt() == 0
}
