package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.settings.FcPrayerType
import io.reactivex.rxjava3.functions.Function

/**
 * A parser class for parsing prayer switch packets.
 */
object PrayerSwitchParser : Function<FcProtocolPacket, Map<FcPrayerType, Boolean>> {
    override fun apply(packet: FcProtocolPacket) = packet.parsePrayerSwitches()
}

/**
 * Parses prayer switches from an FcProtocolPacket.
 */
private fun FcProtocolPacket.parsePrayerSwitches(): Map<FcPrayerType, Boolean> {
    val keyData = keyData
    val map = HashMap<FcPrayerType, Boolean>()

    if (keyData == null || keyData.isEmpty()) {
        map[FcPrayerType.TYPE_TOTAL] = false
        return map
    }

    // Each entry is a type byte followed by a switch byte (1 = on)
    var offset = 0
    while (offset < keyData.size) {
        map[FcPrayerType.getTypeByValue(keyData[offset++].toInt() and 0xFF)] = keyData[offset++] == 0x01.toByte()
    }
    return map
}
