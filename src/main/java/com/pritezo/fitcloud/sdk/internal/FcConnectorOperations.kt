package com.pritezo.fitcloud.sdk.internal

import com.pritezo.fitcloud.sdk.internal.adapter.FcNoResponseOperation
import com.pritezo.fitcloud.sdk.internal.adapter.FcSingleResponseOperation
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

internal fun FcConnectorImpl.sendNoResponse(send: FcProtocolPacket): Completable {
    // ignoreElements drops any emitted packets and forwards only completion or error.
    return execute4(FcNoResponseOperation(send)).ignoreElements()
}

internal inline fun FcConnectorImpl.executeNoResponse(operation: FcNoResponseOperation): Completable {
    return execute4(operation).ignoreElements()
}

internal fun FcConnectorImpl.sendSingleResponse(send: FcProtocolPacket, receive: FcProtocolPacket): Single<FcProtocolPacket> {
    // firstOrError takes the first packet and then disposes the operation; if it completes with no
    // packet, the Single fails with NoSuchElementException.
    return execute4(FcSingleResponseOperation(send, receive)).firstOrError()
}

internal inline fun FcConnectorImpl.executeSingleResponse(operation: FcSingleResponseOperation): Single<FcProtocolPacket> {
    return execute4(operation).firstOrError()
}
