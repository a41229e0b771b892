package com.pritezo.wearkit.prototb.internal.builtin

import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.connection.ConnectionStateHolder
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import timber.log.Timber

/**
 * Reports each packet received from the device of [connector] in the log while debugging is on
 * (ConnectionStateHolder.debug), as the abilities see it: cmd, key, sequence, part and payload.
 */
internal class PacketNotifier(packets: Observable<ProtocolPacket>, private val connector: PbConnector) {

    val notifySubscription: Disposable = packets
        .filter { ConnectionStateHolder.debug }
        .subscribe({ packet ->
            Timber.tag(TAG).i(
                "%s receive seq:%d part:%d/%d %s",
                connector.connector.device?.address, packet.sequence, packet.index, packet.totalLength, packet
            )
        }, { Timber.tag(TAG).w(it) })

    private companion object {
        const val TAG = "Pb#Packet"
    }
}
