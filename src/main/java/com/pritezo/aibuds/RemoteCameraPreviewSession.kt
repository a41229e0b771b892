/*
 * Lets only the latest camera preview start stay live. Each start first stops the previous
 * attempt, then runs startNative under a 5 second timeout and returns that attempt's own
 * CompletableSubject. pending marks the current attempt, and results from superseded attempts are
 * ignored. Methods run under the instance lock.
 */
package com.pritezo.aibuds

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.SerialDisposable
import io.reactivex.rxjava3.subjects.CompletableSubject
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

internal class RemoteCameraPreviewSession(
    private val startNative: (Int) -> Completable,
    private val stopNative: () -> Unit,
) {

    private var pending: PendingStart? = null

    @Synchronized
    fun start(quality: Int): Completable {
        // This fails any earlier caller with a CancellationException, and it calls stopNative even
        // when nothing was pending.
        stop()
        val start = PendingStart()
        pending = start
        val source = Completable.defer { startNative(quality) }
            .timeout(5, TimeUnit.SECONDS)
        start.upstream.set(
            source.subscribe(
                { finish(start, null) },
                { throwable -> finish(start, throwable) },
            ),
        )
        // Disposing stops the preview only while this attempt is still current, so a late dispose
        // cannot cancel a newer start.
        return start.result.doOnDispose {
            synchronized(this) {
                if (pending === start) {
                    stop()
                }
            }
        }
    }

    @Synchronized
    fun stop() {
        val start = pending
        pending = null
        // Disposing the upstream keeps a stale success or error from reaching finish.
        start?.upstream?.dispose()
        try {
            stopNative()
        } finally {
            start?.result?.onError(CancellationException("camera preview stopped"))
        }
    }

    @Synchronized
    private fun finish(start: PendingStart, throwable: Throwable?) {
        if (pending !== start) {
            return
        }
        pending = null
        if (throwable == null) {
            start.result.onComplete()
        } else {
            try {
                // A failed or timed-out start tears down the native side before the error is
                // reported.
                stopNative()
            } finally {
                start.result.onError(throwable)
            }
        }
    }

    private class PendingStart {
        val result = CompletableSubject.create()
        val upstream = SerialDisposable()
    }
}
