package com.pritezo.fitcloud.sdk.v2.features

import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.settings.FcSchedule
import com.pritezo.fitcloud.sdk.v2.protocol.ProtocolPacketCodec
import io.reactivex.rxjava3.functions.Function

/**
 * A parser class for parsing schedule packets.
 */
internal object ScheduleParser : Function<FcProtocolPacket, List<FcSchedule>> {
    override fun apply(packet: FcProtocolPacket) = packet.parseSchedules()
}

/**
 * Parses schedules from an FcProtocolPacket by delegating to ProtocolPacketCodec.
 */
private fun FcProtocolPacket.parseSchedules(): List<FcSchedule> = ProtocolPacketCodec.parseSchedules(this)
