/*
 * Wraps PbConnector.executeOperation in Rx helpers, so callers choose how an operation's output is
 * exposed. The Completable helpers drop every emitted value and report only completion or error.
 * The Single helpers keep just the first emission. The packet helpers differ only in which
 * operation class wraps the ProtocolPacket before it is executed.
 */
package com.pritezo.wearkit.prototb.internal

import com.pritezo.wearkit.base.operation.Operation
import com.pritezo.wearkit.prototb.internal.operation.ActionOperation
import com.pritezo.wearkit.prototb.internal.operation.PacketOperation
import com.pritezo.wearkit.prototb.internal.operation.PacketOperation2
import com.pritezo.wearkit.prototb.internal.operation.PacketRequestOperation
import com.pritezo.wearkit.prototb.internal.operation.RetryPacketOperation
import com.pritezo.wearkit.prototb.internal.operation.TimedPacketOperation
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket

import io.reactivex.rxjava3.annotations.CheckReturnValue
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

@CheckReturnValue
internal fun PbConnector.sendSimpleOperation(operation: PacketOperation): Completable = sendOperationCompletable(operation)

@CheckReturnValue
internal fun PbConnector.sendPacketOperation(packet: ProtocolPacket): Completable = sendOperationCompletable(PacketRequestOperation(packet))

@CheckReturnValue
internal fun PbConnector.sendPacketWithTimeout(packet: ProtocolPacket): Completable = sendOperationCompletable(PacketOperation2(packet))

/**
 * firstOrError takes the first emitted value; if the operation completes without emitting
 * anything, the Single fails with NoSuchElementException.
 */
@CheckReturnValue
internal fun <T> PbConnector.requestOperation(operation: Operation<T>): Single<T> = executeOperation(operation).firstOrError()

@CheckReturnValue
internal fun PbConnector.sendDeferredOperation(operation: ActionOperation): Completable = sendOperationCompletable(operation)

/**
 * Every Completable helper here funnels into this one; ignoreElements discards emitted values but
 * still passes on the error or the completion.
 */
@CheckReturnValue
internal fun <T> PbConnector.sendOperationCompletable(operation: Operation<T>): Completable = executeOperation(operation).ignoreElements()

@CheckReturnValue
internal fun PbConnector.requestPacketOperation(operation: RetryPacketOperation): Single<ProtocolPacket> = requestOperation(operation)

@CheckReturnValue
internal fun PbConnector.requestPacket(packet: ProtocolPacket): Single<ProtocolPacket> = requestOperation(TimedPacketOperation(packet))
