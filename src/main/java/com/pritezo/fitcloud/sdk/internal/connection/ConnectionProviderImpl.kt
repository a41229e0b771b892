package com.pritezo.fitcloud.sdk.internal.connection

import com.pritezo.fitcloud.sdk.internal.SdkSession
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.wearkit.base.connector.BleBaseConnection
import io.reactivex.rxjava3.subjects.Subject

/**
 * Makes the [FcConnection] of each new link; every packet received on any of them is also handed
 * to [receivePacketSubject]. Writes are at most [packetSize] bytes.
 */
class ConnectionProviderImpl(
    private val session: SdkSession,
    private val packetSize: Int,
    private val receivePacketSubject: Subject<FcProtocolPacket>,
) : BleBaseConnection.Factory<FcConnection> {

    override fun create(params: BleBaseConnection.Params): FcConnection {
        return FcConnection(params, session, packetSize, receivePacketSubject)
    }
}
