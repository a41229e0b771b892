package com.pritezo.fitcloud.sdk.internal.adapter

import com.pritezo.fitcloud.sdk.internal.operation.FcOperation
import com.pritezo.fitcloud.sdk.internal.operation.FcPriority
import com.pritezo.fitcloud.sdk.internal.protocol.serialization.FcProtocolQueue
import com.pritezo.fitcloud.sdk.internal.semaphore.FcReleaseSemaphore
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter

/**
 * An operation that talks to the device through the connection's [FcProtocolQueue]. [protectedRun]
 * releases the semaphore when the link may take the next operation; an error thrown there ends
 * the operation and releases it.
 */
abstract class FcProtocolOperation<T>(private val priority: FcPriority = FcPriority.NORMAL) : FcOperation<T> {

    abstract fun protectedRun(emitter: ObservableEmitter<T>, semaphore: FcReleaseSemaphore, queue: FcProtocolQueue)

    override fun priority(): FcPriority = priority

    final override fun run(semaphore: FcReleaseSemaphore, queue: FcProtocolQueue): Observable<T> {
        return Observable.create { emitter ->
            try {
                protectedRun(emitter, semaphore, queue)
            } catch (t: Throwable) {
                emitter.tryOnError(t)
                semaphore.release()
            }
        }
    }

    override fun toString(): String = "${javaClass.simpleName}($priority)"
}
