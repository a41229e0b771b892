package com.pritezo.fitcloud.sdk.internal.adapter

import com.pritezo.fitcloud.sdk.internal.semaphore.FcReleaseSemaphore
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Observes the work of an operation and passes the outcome to its [emitter]; the semaphore is
 * released when the work ends or the emitter is disposed. Subclasses turn each item of type [T]
 * into results of type [R].
 */
abstract class FcQueueBaseEmitterWrapper<T : Any, R : Any>(
    val emitter: ObservableEmitter<R>,
    private val semaphore: FcReleaseSemaphore,
) : Observer<T> {

    override fun onSubscribe(d: Disposable) {
        emitter.setDisposable(Disposable.fromAction {
            d.dispose()
            semaphore.release()
        })
    }

    abstract override fun onNext(t: T)

    override fun onError(e: Throwable) {
        semaphore.release()
        emitter.tryOnError(e)
    }

    override fun onComplete() {
        semaphore.release()
        emitter.onComplete()
    }
}
