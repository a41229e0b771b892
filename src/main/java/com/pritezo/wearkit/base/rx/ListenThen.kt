package com.pritezo.wearkit.base.rx

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

/**
 * Subscribes to this (the awaited reply) first and only then to [action] (the command that
 * causes it), so the reply cannot be missed. The result is this one's; an error of [action] ends
 * it with that error. [timeoutMs] at or above 0 limits the wait for the reply (TimeoutException).
 */
fun <T : Any> Single<T>.listenThen(action: Completable, timeoutMs: Long): Single<T> {
    val reply = if (timeoutMs >= 0) timeout(timeoutMs, TimeUnit.MILLISECONDS) else this
    return Single.create { emitter ->
        val subscriptions = CompositeDisposable()
        emitter.setDisposable(subscriptions)
        subscriptions.add(reply.subscribe(emitter::onSuccess) { emitter.tryOnError(it) })
        subscriptions.add(action.subscribe({}, { emitter.tryOnError(it) }))
    }
}

/** See the Single form: listen to this first, then run [action]. */
fun Completable.listenThen(action: Completable, timeoutMs: Long): Completable =
    toSingleDefault(Unit).listenThen(action, timeoutMs).ignoreElement()
