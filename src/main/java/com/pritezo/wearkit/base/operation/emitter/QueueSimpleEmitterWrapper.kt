/*
 * Forwards each item the operation's work emits, unchanged, to that operation's emitter; releasing
 * the semaphore on end or disposal comes from the base wrapper.
 */
package com.pritezo.wearkit.base.operation.emitter

import com.pritezo.wearkit.base.operation.semaphore.ReleaseSemaphore
import io.reactivex.rxjava3.core.ObservableEmitter

/**
 * Passes each item unchanged to the operation's emitter.
 */
class QueueSimpleEmitterWrapper<T>(
    emitter: ObservableEmitter<T>,
    releaseSemaphore: ReleaseSemaphore,
) : QueueBaseEmitterWrapper<T, T>(emitter, releaseSemaphore) {

    override fun onNext(t: T) {
        emitter.onNext(t)
    }
}
