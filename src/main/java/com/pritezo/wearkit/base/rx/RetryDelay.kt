package com.pritezo.wearkit.base.rx

import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import org.reactivestreams.Publisher
import java.util.concurrent.TimeUnit

/**
 * For `retryWhen`: retries up to [maxRetries] times, each after [delayMillis], the errors that
 * [predicate] accepts; other errors, and the error after the last retry, end the source.
 */
class ObservableRetryDelay @JvmOverloads constructor(
    private val maxRetries: Int,
    private val delayMillis: Long,
    private val predicate: Predicate<Throwable> = Predicate { true },
) : Function<Observable<Throwable>, ObservableSource<*>> {

    override fun apply(errors: Observable<Throwable>): ObservableSource<*> {
        var retries = 0
        return errors.flatMap { error ->
            if (retries++ < maxRetries && predicate.test(error)) {
                Observable.timer(delayMillis, TimeUnit.MILLISECONDS)
            } else {
                Observable.error(error)
            }
        }
    }
}

/**
 * For `Completable.retryWhen`: the same rule as [ObservableRetryDelay].
 */
class CompletableRetryDelay @JvmOverloads constructor(
    private val maxRetries: Int,
    private val delayMillis: Long,
    private val predicate: Predicate<Throwable> = Predicate { true },
) : Function<Flowable<Throwable>, Publisher<*>> {

    override fun apply(errors: Flowable<Throwable>): Publisher<*> {
        var retries = 0
        return errors.flatMap { error ->
            if (retries++ < maxRetries && predicate.test(error)) {
                Flowable.timer(delayMillis, TimeUnit.MILLISECONDS)
            } else {
                Flowable.error<Long>(error)
            }
        }
    }
}

/**
 * Makes the `retryWhen` function for each run of a Completable.
 */
interface CompletableRetryStrategy {
    fun create(): Function<Flowable<Throwable>, Publisher<*>>
}
