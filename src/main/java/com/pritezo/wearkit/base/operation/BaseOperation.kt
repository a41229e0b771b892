package com.pritezo.wearkit.base.operation

import com.pritezo.wearkit.base.operation.internal.Semaphore
import com.pritezo.wearkit.base.operation.semaphore.ReleaseSemaphore
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter

/**
 * An [Operation] that emits through an emitter: [protectedRun] releases the semaphore when the
 * link may take the next operation. An error thrown there ends the operation and releases it.
 */
abstract class BaseOperation<T> : Operation<T> {

    open val name: String
        get() = javaClass.simpleName

    abstract fun protectedRun(emitter: ObservableEmitter<T>, releaseSemaphore: ReleaseSemaphore)

    override fun definedPriority(): Priority = Priority.NORMAL

    final override fun run(semaphore: Semaphore): Observable<T> {
        return Observable.create { emitter ->
            try {
                protectedRun(emitter, semaphore)
            } catch (t: Throwable) {
                emitter.tryOnError(t)
                semaphore.release()
            }
        }
    }

    /** Higher priority first. */
    override fun compareTo(other: Operation<*>): Int {
        return other.definedPriority().value.compareTo(definedPriority().value)
    }

    override fun toString(): String = "$name(${definedPriority()})"
}
