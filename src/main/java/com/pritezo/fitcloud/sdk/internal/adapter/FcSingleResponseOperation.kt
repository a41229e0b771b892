package com.pritezo.fitcloud.sdk.internal.adapter

import com.pritezo.fitcloud.sdk.internal.operation.FcPriority
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import io.reactivex.rxjava3.core.ObservableTransformer

/** Sends [send] and emits the first reply that matches [receive]'s command and key. */
class FcSingleResponseOperation @JvmOverloads constructor(
    override val send: FcProtocolPacket,
    override val receive: FcProtocolPacket,
    priority: FcPriority = FcPriority.NORMAL,
) : FcAbsResponseOperation<FcProtocolPacket>(priority) {

    override var receiveCompose: ObservableTransformer<FcProtocolPacket, FcProtocolPacket> =
        ObservableTransformer { it }
}
