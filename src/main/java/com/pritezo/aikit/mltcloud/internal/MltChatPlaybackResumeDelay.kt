/*
 * Waits 1.1 seconds on a scheduler from the factory, then passes the scheduled turn to onResume.
 * Each schedule or cancel bumps a lock-guarded generation and disposes the pending timer, so only
 * the newest schedule can resume.
 */
package com.pritezo.aikit.mltcloud.internal

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit

/** Delays resuming a turn; a newer schedule or a cancel supersedes a pending one. */
internal class MltChatPlaybackResumeDelay(
    private val schedulerFactory: () -> Scheduler
) {
    private val lock = Any()
    private var generation = 0L
    private var disposable: Disposable? = null

    fun schedule(turn: MltChatTurn, onResume: (MltChatTurn) -> Unit) {
        val scheduledGeneration: Long
        synchronized(lock) {
            generation += 1L
            scheduledGeneration = generation
            disposable?.dispose()
        }

        // schedulerFactory is invoked once per schedule call.
        val next = Completable.timer(
            1_100L,
            TimeUnit.MILLISECONDS,
            schedulerFactory()
        ).subscribe {
            // Clearing the handle only on a match leaves a newer schedule's timer in place.
            val shouldResume = synchronized(lock) {
                if (scheduledGeneration != generation) false
                else {
                    disposable = null
                    true
                }
            }
            if (shouldResume) {
                onResume(turn)
            }
        }

        // A schedule or cancel that ran during subscribe has already advanced the generation, so
        // this timer is disposed rather than stored.
        synchronized(lock) {
            if (scheduledGeneration == generation) {
                disposable = next
            } else {
                next.dispose()
            }
        }
    }

    fun cancel() {
        synchronized(lock) {
            generation += 1L
            disposable?.dispose()
            disposable = null
        }
    }
}
