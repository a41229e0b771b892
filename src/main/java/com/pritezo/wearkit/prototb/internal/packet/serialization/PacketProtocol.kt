package com.pritezo.wearkit.prototb.internal.packet.serialization

import com.pritezo.wearkit.base.operation.semaphore.ReleaseSemaphore
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import io.reactivex.rxjava3.core.Observable

/**
 * The packet protocol of one link, as the operations see it: packets go out as frames, and every
 * packet the device sends comes back on [observePackets]. A response carries the cmd, key and
 * sequence of its request (see [ProtocolPacket.matches]).
 */
interface PacketProtocol {

    /**
     * Writes [packet], giving it the next sequence number when it has none. Blocks until the frame
     * is handed to the link; throws when the link is gone.
     */
    fun sendPacket(packet: ProtocolPacket, releaseSemaphore: ReleaseSemaphore)

    /**
     * Writes a request whose response is awaited, then releases the semaphore, so the queue may
     * start the next operation while the response is on its way.
     */
    fun send(packet: ProtocolPacket, releaseSemaphore: ReleaseSemaphore) {
        sendPacket(packet, releaseSemaphore)
        releaseSemaphore.release()
    }

    /**
     * The packets received from the device, without replay. Errors with the disconnect cause once
     * the link is released.
     */
    fun observePackets(): Observable<ProtocolPacket>

    /** The packets that may answer a request: all received packets. */
    fun responses(): Observable<ProtocolPacket> = observePackets()
}
