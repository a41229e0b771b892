/*
 * Helpers that wrap packets in no-response or single-response operations and run them on an
 * FcConnectorImpl. No-response sends drop every emitted item and report only completion or error.
 * Single-response sends take the first emitted packet and fail if the stream ends without one.
 */
package com.pritezo.fitcloud.sdk.internal

import com.pritezo.fitcloud.sdk.internal.adapter.FcNoResponseOperation
import com.pritezo.fitcloud.sdk.internal.adapter.FcSingleResponseOperation
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import kotlin.jvm.JvmName

internal fun FcConnectorImpl.sendNoResponse(send: FcProtocolPacket): Completable {
    return operation(FcNoResponseOperation(send)).ignoreElements()
}

/**
 * Same as sendNoResponse, but it runs a prebuilt operation instead of wrapping a packet.
 */
internal inline fun FcConnectorImpl.executeNoResponse(operation: FcNoResponseOperation): Completable {
    return this.operation(operation).ignoreElements()
}

internal fun FcConnectorImpl.sendSingleResponse(send: FcProtocolPacket, receive: FcProtocolPacket): Single<FcProtocolPacket> {
    return operation(FcSingleResponseOperation(send, receive)).firstOrError()
}

internal inline fun FcConnectorImpl.executeSingleResponse(operation: FcSingleResponseOperation): Single<FcProtocolPacket> {
    return this.operation(operation).firstOrError()
}

// The same sends, called with the connector as the first argument.

@JvmName("sendNoResponseTo")
internal fun sendNoResponse(connector: FcConnectorImpl, send: FcProtocolPacket): Completable = connector.sendNoResponse(send)

/**
 * These JvmName annotations are needed because an extension on FcConnectorImpl with the same
 * parameters compiles to the same static JVM signature, and the two would clash without distinct
 * names.
 */
@JvmName("sendSingleResponseTo")
internal fun sendSingleResponse(connector: FcConnectorImpl, send: FcProtocolPacket, receive: FcProtocolPacket): Single<FcProtocolPacket> =
    connector.sendSingleResponse(send, receive)

@JvmName("executeSingleResponseOn")
internal fun executeSingleResponse(connector: FcConnectorImpl, operation: FcSingleResponseOperation): Single<FcProtocolPacket> =
    connector.executeSingleResponse(operation)
