/*
 * Parses a reply's payload as an _IntList and returns its items as a set, so an id listed twice
 * appears once.
 */
package com.pritezo.wearkit.prototb.internal.ability.file

import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._IntList
import io.reactivex.rxjava3.functions.Function

/** The ids of an _IntList reply. */
internal object IdSetMapper : Function<ProtocolPacket, Set<Int>> {
    override fun apply(t: ProtocolPacket): Set<Int> = _IntList.parseFrom(t.data).itemsList.toSet()
}
