package com.pritezo.wearkit.prototb.internal.operation

import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.packet.serialization.PacketProtocol
import io.reactivex.rxjava3.core.Single
import java.util.concurrent.TimeUnit

internal const val defaultTimeoutMs = 5000L

internal const val minimumTimeoutMs = 1L

/**
 * Waits for the first packet received through [PacketProtocol] that matches [request].
 *
 * @param request The request [ProtocolPacket] whose response is awaited.
 * @param timeoutMs The maximum waiting time (in milliseconds), default is [defaultTimeoutMs].
 * @return A [Single] emitting the matching response [ProtocolPacket] upon success,
 *         or failing with a timeout error if none arrives in time.
 *
 * @see PacketProtocol.observePackets
 */
internal fun PacketProtocol.awaitResponse(request: ProtocolPacket, timeoutMs: Long = defaultTimeoutMs): Single<ProtocolPacket> {
    // The timeout spans the whole wait, and non-matching packets do not extend it. If the packet
    // stream completes before a match, firstOrError fails with NoSuchElementException.
    return observePackets()
        .filter { it.matches(request) }
        .firstOrError() // Wait for the first matching response packet
        .timeout(timeoutMs, TimeUnit.MILLISECONDS) // Set timeout
}
