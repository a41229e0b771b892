package com.pritezo.wearkit.prototb.internal.ability.base

import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate

/**
 * The finder messages of the watch: cmd 2, key 50 find the phone, 51 stop finding the phone,
 * 52 the watch was found (keys 48, 49 and 53 go the other way).
 */
internal object FinderPacketFilter : Predicate<ProtocolPacket> {
    override fun test(t: ProtocolPacket): Boolean = t.cmd == 2.toByte() && t.key in 50..52
}

/**
 * The finder message code: 1 find the phone, 2 stop finding it, 3 the watch was found.
 */
internal object FinderPacketMapper : Function<ProtocolPacket, Int> {
    override fun apply(t: ProtocolPacket): Int = t.key - 49
}
