package com.pritezo.fitcloud.sdk.internal.operation

import com.pritezo.fitcloud.sdk.internal.protocol.serialization.FcProtocolQueue
import com.pritezo.fitcloud.sdk.internal.semaphore.FcReleaseSemaphore
import io.reactivex.rxjava3.core.Observable

/**
 * One job on a watch connection, run when the connection's queue reaches it; the queue moves on
 * when the job releases the semaphore.
 */
interface FcOperation<T> {

    fun run(semaphore: FcReleaseSemaphore, queue: FcProtocolQueue): Observable<T>

    fun priority(): FcPriority
}
