package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.settings.FcWorldClock
import io.reactivex.rxjava3.functions.Function

/**
 * Parser for world clock configuration packet
 *
 * This class provides functionality for parsing world clock configuration data:
 * 1. Parse number of clocks from the first byte
 * 2. Parse each clock's timezone, offset sign, offset (hours:minutes), and city name
 * 3. Convert time offset to milliseconds, applying its sign
 * 4. Handle UTF-8 encoded city names
 *
 * Returns an empty list for empty data.
 */
internal object WorldClockParser : Function<FcProtocolPacket, List<FcWorldClock>> {

    override fun apply(packet: FcProtocolPacket) = packet.parseWorldClocks()
}

/**
 * Parses world clock configuration data.
 *
 * The parsing algorithm processes the packet data as follows:
 * 1. If the keyData is null or empty, returns an empty list
 * 2. Reads the first byte as the number of clocks
 * 3. Starting from offset 4, for each clock entry:
 *    a. Read timezone (1 byte)
 *    b. Read sign flag (1 byte, 0 = positive, otherwise negative)
 *    c. Read hours (1 byte)
 *    d. Read minutes (1 byte)
 *    e. Read city name length (1 byte)
 *    f. Read UTF-8 city name
 * 4. Advances offset by the size of each entry
 *
 * @return List of FcWorldClock objects, empty list for empty data
 */
private fun FcProtocolPacket.parseWorldClocks(): List<FcWorldClock> {
    // Handle empty data case
    val keyData = keyData
    if (keyData == null || keyData.isEmpty()) {
        return emptyList()
    }

    // Parse the number of clocks from the first byte
    val size = keyData[0]
    val items = ArrayList<FcWorldClock>()

    // Start parsing from offset 4
    var offset = 4

    // Loop through each clock entry
    for (i in 0 until size) {
        // Read timezone identifier
        val timezone = keyData[offset].toInt() and 0xFF

        // Read sign flag: 0 means positive offset
        val negativeMultiplier = if (keyData[offset + 1] == 0x00.toByte()) 1 else -1

        // Read hours and minutes and calculate total offset in milliseconds
        val offsetHours = keyData[offset + 2]
        val offsetMinute = keyData[offset + 3]
        val offsetMilliseconds = (offsetHours * 60 + offsetMinute) * negativeMultiplier * 60000

        // Read city name and advance offset
        val stringLen = keyData[offset + 4].toInt() and 0xFF
        offset += 5
        val city = String(keyData, offset, stringLen.toInt(), Charsets.UTF_8)
        offset += stringLen.toInt()

        // Add parsed clock to list
        items.add(
            FcWorldClock(
                timezone,
                offsetMilliseconds,
                city,
            )
        )
    }

    return items
}
