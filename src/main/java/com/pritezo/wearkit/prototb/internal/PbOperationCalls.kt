@file:JvmName("PbOperationCalls")

package com.pritezo.wearkit.prototb.internal

import com.pritezo.wearkit.base.operation.Operation
import com.pritezo.wearkit.prototb.internal.operation.RetryPacketOperation
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

// The connector's operations (PbOperationKt) in the forms that callers also use: with the
// connector as first argument, and under the names of what they do.

internal fun sendPacketWithTimeout(connector: PbConnector, packet: ProtocolPacket): Completable =
    connector.sendPacketWithTimeout(packet)

internal fun sendPacketOperation(connector: PbConnector, packet: ProtocolPacket): Completable =
    connector.sendPacketOperation(packet)

internal fun <T> sendOperationCompletable(connector: PbConnector, operation: Operation<T>): Completable =
    connector.sendOperationCompletable(operation)

internal fun requestPacket(connector: PbConnector, packet: ProtocolPacket): Single<ProtocolPacket> =
    connector.requestPacket(packet)

internal fun <T> requestOperation(connector: PbConnector, operation: Operation<T>): Single<T> =
    connector.requestOperation(operation)

internal fun requestTimedOperation(connector: PbConnector, operation: RetryPacketOperation): Single<ProtocolPacket> =
    connector.requestPacketOperation(operation)

/** Sends [packet] and completes when the device answers it with result 0. */
internal fun PbConnector.commonResponse(packet: ProtocolPacket): Completable = sendPacketWithTimeout(packet)

/** Sends [packet] and gives the device's answer. */
internal fun PbConnector.singleResponse(packet: ProtocolPacket): Single<ProtocolPacket> = requestPacket(packet)

internal fun PbConnector.singleResponseOperation(packet: ProtocolPacket): Single<ProtocolPacket> = requestPacket(packet)
