package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.settings.FcUiInfo
import com.pritezo.wearkit.base.utils.BytesUtil
import io.reactivex.rxjava3.functions.Function

/**
 * Parser for UI info data packets
 *
 * This class provides functionality for parsing UI information data from FcProtocolPacket:
 * 1. Parses width (first 2 bytes, big endian)
 * 2. Parses height (next 2 bytes, big endian)
 * 3. Parses scree_shape if available (next 2 bytes, big endian)
 * 4. Returns FcUiInfo object containing the parsed data
 */
internal object UiInfoParser : Function<FcProtocolPacket, FcUiInfo> {

    override fun apply(packet: FcProtocolPacket) = packet.parseUiInfo()
}

/**
 * Parses UI info data from the packet's keyData field.
 *
 * Data format: [width: 2 bytes big endian][height: 2 bytes big endian][scree_shape: 2 bytes big endian (optional)]
 * - First 2 bytes contain the width (big endian)
 * - Second 2 bytes contain the height (big endian)
 * - Next 2 bytes contain the screen shape (big endian) - optional
 *
 * The parsing process:
 * 1. Validates that keyData exists and has at least 4 bytes for width and height
 * 2. Reads width from first 2 bytes (big endian)
 * 3. Reads height from next 2 bytes (big endian)
 * 4. If screeshape is available (6 bytes total), reads it from next 2 bytes
 * 5. Returns FcUiInfo object with the parsed data
 *
 * @return FcUiInfo object containing the parsed UI information
 * @throws FcFormatException if data format is invalid or insufficient
 */
private fun FcProtocolPacket.parseUiInfo(): FcUiInfo {
    // Validate that keyData exists and has at least 4 bytes for width and height
    val keyData = keyData
    if (keyData == null || keyData.size < 4) {
        throw FcFormatException(this)
    }

    // Read width from first 2 bytes (big endian)
    val width = BytesUtil.bytes2Int(keyData, 0, 2, true)

    // Read height from next 2 bytes (big endian)
    val height = BytesUtil.bytes2Int(keyData, 2, 2, true)

    // Parse screen shape if available (6 bytes total)
    val screeShape = if (keyData.size >= 6) {
        BytesUtil.bytes2Int(keyData, 4, 2, true)
    } else {
        0
    }

    return FcUiInfo(width, height, screeShape)
}
