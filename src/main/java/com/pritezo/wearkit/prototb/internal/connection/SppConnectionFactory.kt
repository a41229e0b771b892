package com.pritezo.wearkit.prototb.internal.connection

import com.pritezo.wearkit.base.connector.SppBaseConnection
import com.pritezo.wearkit.prototb.internal.ExecutorProvider
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * Makes an [SppConnection] for each SPP link; all of them pass received packets to [packetSubject].
 */
internal class SppConnectionFactory(
    private val threadProvider: ExecutorProvider,
    private val packetSubject: PublishSubject<ProtocolPacket>,
) : SppBaseConnection.Factory<SppConnection> {
    override fun create(params: SppBaseConnection.Params): SppConnection {
        return SppConnection(threadProvider, packetSubject, params)
    }
}
