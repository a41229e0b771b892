package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.wearkit.base.utils.BytesUtil
import io.reactivex.rxjava3.functions.Function

/**
 * Parser for short array data packets
 *
 * This class provides functionality for parsing short array data from FcProtocolPacket:
 * 1. Parses the count field (first 2 bytes) to determine array length
 * 2. Reads each subsequent 2-byte element as an integer value
 * 3. Returns an IntArray containing the data values
 */
internal object ShortArrayParser : Function<FcProtocolPacket, IntArray> {

    override fun apply(packet: FcProtocolPacket) = packet.parseShortArray()
}

/**
 * Parses short array data from the packet's keyData field.
 *
 * Data format: [count: 2 bytes big endian][data: count elements of 2 bytes each]
 * - First 2 bytes contain the count of data elements (big endian)
 * - Following bytes contain the actual data elements (each element = 2 bytes, big endian)
 *
 * The parsing process:
 * 1. Validates that keyData exists and has at least 2 bytes for count
 * 2. Reads the count from the first 2 bytes (big endian)
 * 3. Creates IntArray with size = count
 * 4. If count > 0, validates sufficient data exists and reads each data element
 *
 * @return IntArray containing the data elements
 * @throws FcFormatException if data format is invalid or insufficient
 */
private fun FcProtocolPacket.parseShortArray(): IntArray {
    // Validate that keyData exists and has at least 2 bytes for count
    val keyData = keyData
    if (keyData == null || keyData.size < 2) {
        throw FcFormatException(this)
    }

    // Read count from first 2 bytes (big endian)
    val count = BytesUtil.bytes2Int(keyData, 0, 2, true)

    // Create array with count elements
    val result = IntArray(count)

    if (count > 0) {
        // Validate that sufficient data exists: 2 bytes (count) + count * 2 bytes (data)
        val dataLenReal = 2 + count * 2
        if (keyData.size < dataLenReal) {
            throw FcFormatException(this)
        }

        // Read each data element (2 bytes each, big endian)
        for (i in 0 until count) {
            result[i] = BytesUtil.bytes2Int(keyData, 2 + i * 2, 2, true)
        }
    }

    return result
}
