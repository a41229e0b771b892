package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.settings.sport.FcSportSpace
import com.pritezo.wearkit.base.utils.BytesUtil
import io.reactivex.rxjava3.functions.Function

/**
 * Parser for sport space configuration packet
 *
 * This class provides functionality for parsing sport space configuration data:
 * 1. Parse number of sport modes
 * 2. Parse each sport mode configuration (type, show status) and compute its item value
 * 3. Validate data length and throw an exception for insufficient data
 */
internal object SportSpaceParser : Function<FcProtocolPacket, List<FcSportSpace>> {

    override fun apply(packet: FcProtocolPacket) = packet.parseSportSpaces()
}

/**
 * Parses sport space configuration data.
 *
 * The parsing algorithm processes the packet data as follows:
 * 1. If the keyData is null or empty, throws FcFormatException
 * 2. Reads the first byte as the size (number of sport modes)
 * 3. If size > 0:
 *    a. Validates sufficient data length (1 + 3 * size)
 *    b. Iterates through size items, each containing 3 bytes:
 *       - Bytes 1-2: Sport type (16-bit big endian)
 *       - Byte 3: Show status (boolean, 0 = false, >0 = true)
 *    c. The item value is 0xD0 plus the number of shown items before it
 *
 * @return List of parsed FcSportSpace objects
 * @throws FcFormatException if the key data is invalid
 */
private fun FcProtocolPacket.parseSportSpaces(): List<FcSportSpace> {
    val keyData = keyData
    if (keyData == null || keyData.isEmpty()) {
        throw FcFormatException(this)
    }

    // Parse the size (number of sport modes)
    val size = keyData[0].toInt() and 0xFF
    val items = ArrayList<FcSportSpace>(size)

    if (size > 0) {
        // Validate sufficient data length
        val dataLenReal = 1 + size * 3
        if (keyData.size < dataLenReal) {
            throw FcFormatException(this)
        }

        var index = 0
        for (i in 0 until size) {
            val offset = i * 3

            // Parse sport type (16-bit big endian)
            val type = BytesUtil.bytes2Int(keyData, 1 + offset, 2, true)

            // Parse show status (boolean)
            val show = keyData[3 + offset] > 0

            // Item value is 0xD0 plus the number of shown items before this one
            val item = (index + 0xD0).toByte()
            if (show) {
                index++
            }

            // Create sport space item
            items.add(FcSportSpace(type, show, item))
        }
    }

    return items
}
