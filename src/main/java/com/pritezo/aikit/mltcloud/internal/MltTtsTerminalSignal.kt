/*
 * Makes sure onTerminal fires at most once for one TTS sentence, triggered by whichever comes
 * first: source completion, source error or a timeout. observe marks the signal as started, and
 * terminalSent keeps later triggers from repeating it.
 */
package com.pritezo.aikit.mltcloud.internal

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.atomic.AtomicBoolean

internal class MltTtsTerminalSignal(
    private val isCancelled: () -> Boolean,
    private val onTerminal: () -> Unit
) {
    private val started = AtomicBoolean(false)
    private val terminalSent = AtomicBoolean(false)

    fun <T : Any> observe(
        source: Observable<T>,
        onNext: (T) -> Unit,
        onError: (Throwable) -> Unit
    ): Completable = Completable.defer {
        // The check runs inside defer, so a second subscription gets an IllegalStateException as
        // its error instead of an exception thrown to the caller.
        check(started.compareAndSet(false, true)) { "单句 TTS 只能启动一次" }
        source
            .doOnNext(onNext)
            .doOnComplete { emitTerminal() }
            .doOnError {
                try {
                    onError(it)
                } finally {
                    emitTerminal()
                }
            }
            .ignoreElements()
    }

    fun onTimeout() = emitTerminal()

    private fun emitTerminal() {
        // A trigger before start does nothing. A cancelled trigger leaves terminalSent unset, so a
        // later trigger can still fire if isCancelled becomes false.
        if (started.get() && !isCancelled() && terminalSent.compareAndSet(false, true)) {
            onTerminal()
        }
    }
}
