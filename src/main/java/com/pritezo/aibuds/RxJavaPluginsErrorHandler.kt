package com.pritezo.aibuds

import io.reactivex.rxjava3.exceptions.UndeliverableException
import io.reactivex.rxjava3.functions.Consumer
import timber.log.Timber

/**
 * RxJava's handler of errors that no subscriber could take. The kinds the device kits expect
 * (ignoreExceptions, matched on the error itself or, when undeliverable, on its cause) are only
 * logged; any other goes to the thread's uncaught handler, as RxJava does without a handler.
 */
class RxJavaPluginsErrorHandler(private val ignoreExceptions: Set<Class<out Throwable?>>) : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        val error = if (throwable is UndeliverableException) throwable.cause ?: throwable else throwable
        if (ignoreExceptions.any { it.isInstance(error) }) {
            Timber.tag("RxJavaPlugins").w(error, "undeliverable error ignored")
            return
        }
        Timber.tag("RxJavaPlugins").e(throwable, "undeliverable error")
        val thread = Thread.currentThread()
        thread.uncaughtExceptionHandler?.uncaughtException(thread, throwable)
    }
}
