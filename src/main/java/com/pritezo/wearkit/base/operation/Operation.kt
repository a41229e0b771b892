package com.pritezo.wearkit.base.operation

import com.pritezo.wearkit.base.operation.internal.Semaphore
import io.reactivex.rxjava3.core.Observable

/**
 * One job on a link, run by an operation queue one at a time: the next one starts when this one
 * releases the semaphore (at the latest when it ends).
 */
interface Operation<T> : Comparable<Operation<*>> {

    fun run(semaphore: Semaphore): Observable<T>

    fun definedPriority(): Priority
}
