package com.pritezo.wearkit.base.operation.internal

import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Hands what an operation emits to the caller that queued it; disposing the caller's subscription
 * disposes the operation.
 */
internal class ResultObserver<T : Any>(private val task: OperationTask<T>) : Observer<T> {

    override fun onSubscribe(d: Disposable) {
        task.resultEmitter.setDisposable(d)
    }

    override fun onNext(t: T) {
        task.resultEmitter.onNext(t)
    }

    override fun onError(e: Throwable) {
        task.resultEmitter.tryOnError(e)
    }

    override fun onComplete() {
        task.resultEmitter.onComplete()
    }
}
