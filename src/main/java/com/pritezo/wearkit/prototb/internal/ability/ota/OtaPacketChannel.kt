/*
 * Sends and receives transfer packets over a PbConnector's connection. receivePacket narrows the
 * connector's shared packet stream to command 6 packets, with a key range chosen by legacy.
 * sendPacket blocks until the send finishes and reports failures that occur while disconnected as
 * WKFileTransferException; sendPacketAsync discards errors.
 */
package com.pritezo.wearkit.prototb.internal.ability.ota

import com.pritezo.wearkit.apis.exception.WKFileTransferException
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.sendPacketOperation
import io.reactivex.rxjava3.core.Observable

internal class OtaPacketChannel(
    val connector: PbConnector,
    val legacy: Boolean
) {

    fun observeConnected(): Observable<Boolean> {
        return connector.connector.observeState()
            .map { it == ConnectorState.CONNECTED }
    }

    fun receivePacket(): Observable<ProtocolPacket> {
        return connector.packetSubject.filter { packet ->
            // Command 6 packets whose key lies in the range of the selected protocol variant
            val dataId = if (legacy) packet.key in 0x21..0x23 else packet.key in 0x25..0x28
            packet.cmd.toInt() == 6 && dataId
        }
    }

    fun isConnected(): Boolean {
        return connector.connector.state == ConnectorState.CONNECTED
    }

    fun sendPacketAsync(packet: ProtocolPacket) {
        // onErrorComplete swallows send errors, so the caller gets no failure signal, and the
        // returned subscription is dropped.
        connector.sendPacketOperation(packet).onErrorComplete().subscribe()
    }

    fun sendPacket(packet: ProtocolPacket) {
        try {
            connector.sendPacketOperation(packet).blockingAwait()
        } catch (e: Exception) {
            if (!isConnected()) {
                throw WKFileTransferException(9)
            } else {
                throw e
            }
        }
    }

}
