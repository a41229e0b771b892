package com.pritezo.wearkit.base.operation.emitter

import com.pritezo.wearkit.base.operation.semaphore.ReleaseSemaphore
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Observes the work of an operation and passes the outcome to its [emitter]; the semaphore is
 * released when the work ends or the emitter is disposed. Subclasses turn each item of type [T]
 * into results of type [R].
 */
abstract class QueueBaseEmitterWrapper<T, R>(
    protected val emitter: ObservableEmitter<R>,
    private val releaseSemaphore: ReleaseSemaphore,
) : Observer<T> {

    override fun onSubscribe(d: Disposable) {
        emitter.setDisposable(Disposable.fromAction {
            d.dispose()
            releaseSemaphore.release()
        })
    }

    abstract override fun onNext(t: T)

    override fun onError(e: Throwable) {
        releaseSemaphore.release()
        emitter.tryOnError(e)
    }

    override fun onComplete() {
        releaseSemaphore.release()
        emitter.onComplete()
    }
}
