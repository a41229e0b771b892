package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.settings.FcAlarm
import com.pritezo.fitcloud.sdk.v2.protocol.ProtocolPacketCodec
import io.reactivex.rxjava3.functions.Function

/**
 * A parser class for parsing alarm list packets.
 */
internal object AlarmListParser : Function<FcProtocolPacket, List<FcAlarm>> {
    override fun apply(packet: FcProtocolPacket) = packet.parseAlarms()
}

/**
 * Parses alarms from an FcProtocolPacket by delegating to ProtocolPacketCodec.
 */
private fun FcProtocolPacket.parseAlarms(): List<FcAlarm> = ProtocolPacketCodec.parseAlarms(this)
