/*
 * The identity case of the base wrapper: items pass straight to the emitter, while completion,
 * errors and semaphore release stay in the base class.
 */
package com.pritezo.fitcloud.sdk.internal.adapter

import com.pritezo.fitcloud.sdk.internal.semaphore.FcReleaseSemaphore
import io.reactivex.rxjava3.core.ObservableEmitter

/** Passes each item unchanged to the operation's emitter. */
class FcQueueSimpleEmitterWrapper<T : Any>(
    emitter: ObservableEmitter<T>,
    semaphore: FcReleaseSemaphore,
) : FcQueueBaseEmitterWrapper<T, T>(emitter, semaphore) {

    override fun onNext(t: T) {
        emitter.onNext(t)
    }
}
