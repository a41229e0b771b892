/*
 * Parses a _SlotSpaceList reply into one WKDialSpace per slot, in reply order, with the slot size
 * as total. An empty slot gets a null boundId, and an occupied slot gets its id as a string.
 */
package com.pritezo.wearkit.prototb.internal.ability.dial

import com.pritezo.wearkit.apis.model.dial.WKDialSpace
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._SlotSpaceList
import io.reactivex.rxjava3.functions.Function
import timber.log.Timber

internal object SlotSpaceListMapper : Function<ProtocolPacket, List<WKDialSpace>> {
    override fun apply(t: ProtocolPacket): List<WKDialSpace> {
        val slotSpaceList = _SlotSpaceList.parseFrom(t.data).itemsList
        return ArrayList<WKDialSpace>(slotSpaceList.size).apply {
            for (slotSpace in slotSpaceList) {
                add(
                    WKDialSpace(
                        total = slotSpace.spaceSize,
                        boundId = if (slotSpace.isEmpty) null else slotSpace.id.toString()
                    )
                )
            }
            // Logs the whole mapped list on every reply.
            Timber.i("dial spaces:%s", this)
        }
    }
}
