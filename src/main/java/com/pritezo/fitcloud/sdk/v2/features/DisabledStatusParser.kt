package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import io.reactivex.rxjava3.functions.Function

/**
 * Parser for disabled status packet
 *
 * This class provides functionality for parsing device disabled status data:
 * 1. Parse disabled status from keyData
 * 2. Convert byte value to boolean
 * 3. Return disabled status if data is valid
 * 4. Throw exception if data is invalid
 */
internal object DisabledStatusParser : Function<FcProtocolPacket, Boolean> {

    override fun apply(packet: FcProtocolPacket) = packet.parseDisabledStatus()
}

/**
 * Parses disabled status data from the packet's keyData field.
 *
 * The parsing process:
 * 1. Validates that keyData exists and has at least 1 byte
 * 2. Reads the disabled status from the first byte
 * 3. Converts byte value to boolean and returns the result
 * 4. Throws exception if data is invalid
 *
 * The status interpretation:
 * - If byte value is 0, returns true
 * - For any other value, returns false
 *
 * @return true if the first byte is 0, false otherwise
 * @throws FcFormatException if the key data is null or empty
 */
private fun FcProtocolPacket.parseDisabledStatus(): Boolean {
    // Validate that keyData exists and has at least 1 byte
    val keyData = keyData
    if (keyData == null || keyData.isEmpty()) {
        throw FcFormatException(this)
    }

    // Read the status from the first byte
    return keyData[0].toInt() == 0
}
