/*
 * Runs one idle timeout at a time: each restart replaces the pending timer, and the callback fires
 * only if no later restart or clear came first. A lock-guarded generation counter marks the newest
 * schedule, so a superseded timer that still fires does nothing.
 */
package com.pritezo.aikit.mltcloud.internal

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit

internal class MltChatIdleTimer(
    private val scheduler: Scheduler = Schedulers.computation(),
    private val timeoutSeconds: Long = DEFAULT_TIMEOUT_SECONDS
) {
    private val lock = Any()
    /**
     * Bumped by restart and clear; a timer fires only while its captured value still matches.
     */
    private var generation = 0L
    private var disposable: Disposable? = null

    fun restart(onTimeout: () -> Unit) {
        val gen: Long
        synchronized(lock) {
            generation += 1
            gen = generation
            disposable?.dispose()
        }
        val next = Completable.timer(timeoutSeconds, TimeUnit.SECONDS, scheduler).subscribe {
            val shouldFire = synchronized(lock) {
                if (gen != generation) {
                    return@subscribe
                }
                disposable = null
                true
            }
            if (shouldFire) {
                onTimeout()
            }
        }
        // If a newer call ran during subscribe, storing this timer would leave it live, so it is
        // disposed instead.
        synchronized(lock) {
            if (gen == generation) {
                disposable = next
            } else {
                next.dispose()
            }
        }
    }

    fun clear() {
        synchronized(lock) {
            generation += 1
            disposable?.dispose()
            disposable = null
        }
    }

    private companion object {
        const val DEFAULT_TIMEOUT_SECONDS = 15L
    }
}
