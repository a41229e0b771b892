package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.FcLevelCodec
import com.pritezo.fitcloud.sdk.v2.model.settings.FcPowerSaveMode
import io.reactivex.rxjava3.functions.Function

/**
 * Parser for power save mode configuration packet
 *
 * This class provides functionality for parsing power save mode configuration data:
 * 1. Parse power save mode enable/disable state
 * 2. Parse start level
 * 3. Parse end level
 *
 * If data is insufficient for the levels, default values will be used for them.
 */
internal object PowerSaveModeParser : Function<FcProtocolPacket, FcPowerSaveMode> {

    override fun apply(packet: FcProtocolPacket) = packet.parsePowerSaveMode()
}

/**
 * Parses power save mode configuration data.
 *
 * The parsing algorithm processes the packet data as follows:
 * 1. If the keyData is null or empty, throws FcFormatException
 * 2. Reads enabled state from byte 0 (0x00 = disabled, non-zero = enabled)
 * 3. If data length >= 5:
 *    a. Reads start level from bytes 1-2 (16-bit big endian) and decodes it
 *    b. Reads end level from bytes 3-4 (16-bit big endian) and decodes it
 * 4. If data length < 5, uses default values of 0 for start and end levels
 *
 * @return Parsed FcPowerSaveMode object
 * @throws FcFormatException if the key data is invalid
 */
private fun FcProtocolPacket.parsePowerSaveMode(): FcPowerSaveMode {
    val keyData = keyData
    if (keyData == null || keyData.isEmpty()) {
        throw FcFormatException(this)
    }

    // Parse enabled state (byte 0)
    val enabled = (keyData[0].toInt() and 0xFF) > 0

    return if (keyData.size >= 5) {
        // Parse start and end levels
        FcPowerSaveMode(
            enabled,
            FcLevelCodec.decodeLevel((((keyData[1].toInt() and 0xFF) shl 8) or (keyData[2].toInt() and 0xFF))),
            FcLevelCodec.decodeLevel((((keyData[3].toInt() and 0xFF) shl 8) or (keyData[4].toInt() and 0xFF)))
        )
    } else {
        // Use default values if insufficient data
        FcPowerSaveMode(enabled, 0, 0)
    }
}
