/*
 * Single, Completable and Observable each get a wrapper that subscribes to its source and passes
 * every signal straight through, except onError, which first goes through the shared map helper.
 * The source's Disposable is handed down as is, so disposing the result disposes the source. The
 * mapping function runs on whatever thread delivers the error, once per error signal.
 */
package com.pritezo.wearkit.base.rx

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableObserver
import io.reactivex.rxjava3.core.CompletableSource
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleObserver
import io.reactivex.rxjava3.core.SingleSource
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.exceptions.CompositeException
import io.reactivex.rxjava3.exceptions.Exceptions
import io.reactivex.rxjava3.functions.Function

/*
 * Operators that replace the error of a source with the one the function gives; a failing
 * function reports both errors.
 */

private fun map(function: Function<in Throwable, out Throwable>, e: Throwable): Throwable {
    // The function's result, not the original, goes downstream: an IOException mapped to a custom
    // exception arrives as that custom exception.
    return try {
        function.apply(e)
    } catch (t: Throwable) {
        // Fatal errors, such as VirtualMachineError, are rethrown here instead of being wrapped,
        // so they never reach onError.
        Exceptions.throwIfFatal(t)
        // The source's error comes first and the function's own failure second, so a subscriber
        // can still find the original cause.
        CompositeException(e, t)
    }
}

class SingleErrorMapper<T>(
    private val source: SingleSource<T>,
    private val function: Function<in Throwable, out Throwable>,
) : Single<T>() {
    override fun subscribeActual(observer: SingleObserver<in T>) {
        source.subscribe(object : SingleObserver<T> {
            // Passing the source's Disposable itself means no extra layer is made per
            // subscription.
            override fun onSubscribe(d: Disposable) = observer.onSubscribe(d)
            override fun onSuccess(t: T) = observer.onSuccess(t)
            override fun onError(e: Throwable) = observer.onError(map(function, e))
        })
    }
}

class CompletableErrorMapper(
    private val source: CompletableSource,
    private val function: Function<in Throwable, out Throwable>,
) : Completable() {
    override fun subscribeActual(observer: CompletableObserver) {
        source.subscribe(object : CompletableObserver {
            override fun onSubscribe(d: Disposable) = observer.onSubscribe(d)
            override fun onComplete() = observer.onComplete()
            override fun onError(e: Throwable) = observer.onError(map(function, e))
        })
    }
}

class ObservableErrorMapper<T>(
    private val source: ObservableSource<T>,
    private val function: Function<in Throwable, out Throwable>,
) : Observable<T>() {
    override fun subscribeActual(observer: Observer<in T>) {
        source.subscribe(object : Observer<T> {
            override fun onSubscribe(d: Disposable) = observer.onSubscribe(d)
            override fun onNext(t: T) = observer.onNext(t)
            override fun onComplete() = observer.onComplete()
            override fun onError(e: Throwable) = observer.onError(map(function, e))
        })
    }
}
