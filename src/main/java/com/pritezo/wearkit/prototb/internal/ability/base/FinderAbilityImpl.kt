/*
 * Runs the find-device exchange over command 2 packets. findWatch, stopFindWatch and foundPhone
 * each send one packet with no payload, under keys 48, 49 and 53. Finder messages from the watch
 * come from the connector's shared packet stream. No state is kept between calls.
 */
package com.pritezo.wearkit.prototb.internal.ability.base

import com.pritezo.wearkit.apis.ability.base.WKFinderAbility
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.sendPacketOperation
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

internal class FinderAbilityImpl(
    private val connector: PbConnector
) : WKFinderAbility {

    override fun observeFinderMessage(): Observable<Int> {
        return connector.packetSubject
            .filter(FinderPacketFilter)
            .map(FinderPacketMapper)
    }

    override fun findWatch(): Completable {
        // Key 48 starts the watch alert, and stopFindWatch sends key 49 to end it.
        return connector.sendPacketOperation(ProtocolPacket(2, 48))
    }

    override fun stopFindWatch(): Completable {
        return connector.sendPacketOperation(ProtocolPacket(2, 49))
    }


    override fun foundPhone(): Completable {
        // Key 53 answers the watch's search for the phone.
        return connector.sendPacketOperation(ProtocolPacket(2, 53))
    }
}
