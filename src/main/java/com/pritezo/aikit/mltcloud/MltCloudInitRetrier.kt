/*
 * Runs an initialization callback, retries failures after the configured delays and reports at
 * most one success or final failure per start. Each start moves the gate to a new generation and
 * installs a fresh SerialDisposable into activeRetry, which disposes the previous generation's
 * pending timer. Control flows from runAttempt to handleFailure on error, then to a scheduled
 * runAttempt with the next index, until completion or the delays run out.
 */
package com.pritezo.aikit.mltcloud

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.disposables.SerialDisposable
import timber.log.Timber
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs an initialization attempt, retries it after the configured delays and reports the terminal
 * result. Each start gets its own retry subscription, so an invalidated old attempt cannot
 * interfere with its successor.
 */
internal class MltCloudInitRetrier(
    private val retryDelaysMillis: LongArray = DEFAULT_RETRY_DELAYS_MILLIS,
    private val scheduleRetry: (Long, () -> Unit) -> Disposable = { delayMillis, action ->
        Completable.timer(delayMillis, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .subscribe {
                // Exceptions from the action are caught and logged by type name only, so a failing
                // retry does not escape the timer subscription.
                try {
                    action()
                } catch (error: Throwable) {
                    Timber.tag(TAG).w("init retry action 失败 type=%s", error::class.java.simpleName)
                }
            }
    },
) {
    private data class InitRequest(
        val initialize: (onError: (String) -> Unit, onComplete: (Int) -> Unit) -> Unit,
        val onFailure: (String) -> Unit,
        val onSuccess: (Int) -> Unit,
        val onRetry: (nextAttempt: Int, delayMillis: Long, errorTypeName: String) -> Unit,
    )

    private val lock = Any()
    private val callbackGate = MltCloudInitCallbackGate()
    // Holds the current generation's own SerialDisposable; replacing it disposes the previous one
    // together with any timer it holds.
    private val activeRetry = SerialDisposable()

    fun start(
        initialize: (onError: (String) -> Unit, onComplete: (Int) -> Unit) -> Unit,
        onFailure: (String) -> Unit,
        onSuccess: (Int) -> Unit,
        onRetry: (nextAttempt: Int, delayMillis: Long, errorTypeName: String) -> Unit = { _, _, _ -> },
    ) {
        val request = InitRequest(
            initialize = initialize,
            onFailure = onFailure,
            onSuccess = onSuccess,
            onRetry = onRetry,
        )
        // Installing the new holder under the lock keeps it ordered against invalidate and against
        // the isDisposed check in handleFailure.
        val (generation, generationRetry) = synchronized(lock) {
            val generationRetry = SerialDisposable()
            activeRetry.set(generationRetry)
            callbackGate.begin() to generationRetry
        }
        runAttempt(
            generation = generation,
            generationRetry = generationRetry,
            attemptIndex = 0,
            request = request,
        )
    }

    fun invalidate(action: () -> Unit) {
        // Cancels any pending timer before the generation changes; an attempt that is already
        // running is dropped by the isActive check.
        synchronized(lock) { activeRetry.set(null) }
        callbackGate.invalidate(action)
    }

    private fun runAttempt(
        generation: Long,
        generationRetry: SerialDisposable,
        attemptIndex: Int,
        request: InitRequest,
    ) {
        if (!callbackGate.isActive(generation)) return

        // Ensures that only the first of an error callback or a thrown exception reaches
        // handleFailure for this attempt.
        val settled = AtomicBoolean(false)
        try {
            request.initialize(
                { errorTypeName ->
                    if (settled.compareAndSet(false, true)) {
                        handleFailure(generation, generationRetry, attemptIndex, errorTypeName, request)
                    }
                },
                { versionCode ->
                    callbackGate.complete(generation) {
                        // Disposing here cancels a retry timer that an earlier error callback of
                        // this attempt may already have scheduled.
                        generationRetry.set(null)
                        request.onSuccess(versionCode)
                    }
                },
            )
        } catch (error: Throwable) {
            if (settled.compareAndSet(false, true)) {
                handleFailure(generation, generationRetry, attemptIndex, error::class.java.simpleName, request)
            }
        }
    }

    private fun handleFailure(
        generation: Long,
        generationRetry: SerialDisposable,
        attemptIndex: Int,
        errorTypeName: String,
        request: InitRequest,
    ) {
        if (!callbackGate.isActive(generation)) return

        // With the default delays, failures at indexes 0 to 2 wait 1000, 3000 and 10000 ms, and a
        // failure at index 3 finds no delay and ends in onFailure, so at most four attempts run.
        val retryDelay = retryDelaysMillis.getOrNull(attemptIndex)
        if (retryDelay == null) {
            callbackGate.complete(generation) {
                generationRetry.set(null)
                request.onFailure(errorTypeName)
            }
            return
        }

        // The attempt number is one-based, so after the first attempt (index 0) fails, onRetry
        // reports 2.
        request.onRetry(attemptIndex + 2, retryDelay, errorTypeName)
        synchronized(lock) {
            // A disposed holder means start or invalidate has replaced this generation, so no
            // timer is scheduled.
            if (generationRetry.isDisposed) return
            generationRetry.set(scheduleRetry(retryDelay) {
                runAttempt(
                    generation = generation,
                    generationRetry = generationRetry,
                    attemptIndex = attemptIndex + 1,
                    request = request,
                )
            })
        }
    }

    private companion object {
        private const val TAG = "Mlt#Kit"
        private val DEFAULT_RETRY_DELAYS_MILLIS = longArrayOf(1_000L, 3_000L, 10_000L)
    }
}
