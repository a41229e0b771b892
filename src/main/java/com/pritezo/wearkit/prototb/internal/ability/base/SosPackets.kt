package com.pritezo.wearkit.prototb.internal.ability.base

import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate

/**
 * The watch's SOS call: cmd 2, key 65 (a key of cmd 2 that no other message takes).
 */
internal object SosPacketFilter : Predicate<ProtocolPacket> {
    override fun test(t: ProtocolPacket): Boolean = t.cmd == 2.toByte() && t.key == 65.toByte()
}

/** Each SOS call is one event, with nothing more in it. */
internal object SosPacketMapper : Function<ProtocolPacket, Any> {
    override fun apply(t: ProtocolPacket): Any = Unit
}
