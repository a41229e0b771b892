package com.pritezo.wearkit.prototb.internal.connection

import com.pritezo.wearkit.base.connector.BleBaseConnection
import com.pritezo.wearkit.prototb.internal.ExecutorProvider
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * Makes a [PbConnection] for each BLE link; all of them pass received packets to [packetSubject].
 */
internal class BleConnectionFactory(
    private val threadProvider: ExecutorProvider,
    private val packetSubject: PublishSubject<ProtocolPacket>,
) : BleBaseConnection.Factory<PbConnection> {
    override fun create(params: BleBaseConnection.Params): PbConnection {
        return PbConnection(threadProvider, packetSubject, params)
    }
}
