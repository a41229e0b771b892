package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import io.reactivex.rxjava3.functions.Function

/**
 * Parser for flag and byte array packets
 *
 * This class provides functionality for parsing data packets that contain a flag followed by byte data.
 * The packet format is:
 * - First byte: flag (1 = true, other values = false)
 * - Following bytes: data of specified length
 */
internal class FlagAndBytesParser(
    /**
     * Length of the byte data to parse following the flag byte
     */
    private val byteCount: Int
) : Function<FcProtocolPacket, Pair<Boolean, ByteArray>> {

    override fun apply(packet: FcProtocolPacket) = packet.parseFlagAndBytes()

    /**
     * Parses flag and byte data from the packet's keyData field.
     *
     * The parsing process:
     * 1. Validates that keyData exists and has sufficient length (at least 1 + byteCount bytes)
     * 2. Reads the first byte as a boolean flag (1 = true, other = false)
     * 3. Extracts the specified number of bytes following the flag
     * 4. Returns a Pair containing the flag and byte data
     *
     * @return Pair<Boolean, ByteArray> where:
     *         - First element: boolean flag
     *         - Second element: ByteArray containing the parsed data
     * @throws FcFormatException if the packet data is insufficient or invalid
     */
    private fun FcProtocolPacket.parseFlagAndBytes(): Pair<Boolean, ByteArray> {
        val keyData = keyData
        if (keyData == null || keyData.size < byteCount + 1) {
            throw FcFormatException(this)
        }

        // Parse flag from first byte (1 = true, other = false)
        val disabled = keyData[0].toInt() == 1

        // Extract the specified number of bytes following the flag
        val bytes = keyData.copyOfRange(1, 1 + byteCount)

        return Pair(disabled, bytes)
    }
}
