/*
 * Subscribes to the source first and only then runs an action, so a response the action provokes
 * cannot be missed; versions exist for Observable and Single. Items, errors and completion from
 * the source are forwarded to the new emitter. If the action throws, the source subscription is
 * disposed and the error goes to the emitter, or to RxJavaPlugins.onError when the emitter can no
 * longer accept it.
 */
package com.pritezo.wearkit.prototb.internal.operation

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.plugins.RxJavaPlugins

internal fun <T : Any> Observable<T>.listenThen(action: () -> Unit): Observable<T> {
    return Observable.create { emitter ->
        val disposable = this
            .subscribe({
                emitter.onNext(it)
            }, {
                emitter.tryOnError(it)
            }, {
                emitter.onComplete()
            })
        // Disposing the created stream also disposes the source subscription.
        emitter.setDisposable(disposable)
        try {
            action()
        } catch (e: Throwable) {
            disposable.dispose()
            val queued: Boolean = emitter.tryOnError(e)
            if (!queued) {
                RxJavaPlugins.onError(e)
            }
        }
    }
}

internal fun <T : Any> Single<T>.listenThen(action: () -> Unit): Single<T> {
    return Single.create { emitter ->
        val disposable = this
            .subscribe({
                emitter.onSuccess(it)
            }, {
                emitter.tryOnError(it)
            })
        emitter.setDisposable(disposable)
        try {
            action()
        } catch (e: Throwable) {
            disposable.dispose()
            val queued: Boolean = emitter.tryOnError(e)
            if (!queued) {
                RxJavaPlugins.onError(e)
            }
        }
    }
}
