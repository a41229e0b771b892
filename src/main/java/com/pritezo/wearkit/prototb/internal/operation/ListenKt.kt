/*
 * Function forms of the listen-first helpers: each forwards to listenThen on its source, or to the
 * protocol's awaitResponse, adding no logic of its own.
 */
package com.pritezo.wearkit.prototb.internal.operation

import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.packet.serialization.PacketProtocol
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/**
 * Subscribes to [source], then runs [action] (which sends the request), so no response is missed.
 */
internal fun <T : Any> listenObservable(source: Observable<T>, action: () -> Unit): Observable<T> =
    source.listenThen(action)

internal fun <T : Any> listenSingle(source: Single<T>, action: () -> Unit): Single<T> = source.listenThen(action)

/**
 * Both listenSingle forms would compile to the same JVM signature, a Single and a function, so
 * this one gets a separate JVM name.
 */
@JvmName("listenSingleThen")
internal fun <T : Any> Single<T>.listenSingle(action: () -> Unit): Single<T> = listenThen(action)

internal fun awaitResponse(protocol: PacketProtocol, request: ProtocolPacket, timeoutMs: Long = defaultTimeoutMs): Single<ProtocolPacket> =
    protocol.awaitResponse(request, timeoutMs)
