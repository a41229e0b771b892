/*
 * Runs one cancellable idle countdown that calls onTimeout once an absolute deadline passes
 * without confirmed speech. startIdleWindow sets the deadline and arms a timer.
 * pauseForSpeechCandidate disarms the timer but keeps the deadline, so resumeAfterNoSpeech re-arms
 * it for only the remaining time. confirmValidSpeech and stop clear the deadline, and once stopped
 * every call is ignored. Each change bumps generation under lock, so a timer that was replaced
 * while firing finds a stale generation and does nothing.
 */
package com.pritezo.aikit.eyeear.internal

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit

internal class AiChatIdleTimeoutController(
    private val timeoutSeconds: Long = AI_CHAT_IDLE_TIMEOUT_SECONDS,
    private val scheduler: Scheduler = Schedulers.computation(),
    private val onTimeout: () -> Unit,
) {

    private val lock = Any()
    /**
     * Absolute time on the scheduler's clock; null means no window is open, which makes
     * resumeAfterNoSpeech a no-op.
     */
    private var deadlineNanos: Long? = null
    private var timer: Disposable? = null
    private var generation = 0L
    private var stopped = false

    fun startIdleWindow() {
        synchronized(lock) {
            if (stopped) return
            // Example: with timeoutSeconds 30, a start at 0 s, a pause at 10 s and a resume at 18
            // s leave 12 s on the timer, because the deadline is not moved.
            deadlineNanos = scheduler.now(TimeUnit.NANOSECONDS) + TimeUnit.SECONDS.toNanos(timeoutSeconds)
            scheduleLocked()
        }
    }

    fun pauseForSpeechCandidate() {
        synchronized(lock) {
            if (stopped) return
            generation += 1
            timer?.dispose()
            timer = null
        }
    }

    fun confirmValidSpeech() {
        synchronized(lock) {
            if (stopped) return
            generation += 1
            timer?.dispose()
            timer = null
            deadlineNanos = null
        }
    }

    fun resumeAfterNoSpeech() {
        synchronized(lock) {
            if (stopped || deadlineNanos == null) return
            scheduleLocked()
        }
    }

    fun stop() {
        synchronized(lock) {
            if (stopped) return
            stopped = true
            generation += 1
            timer?.dispose()
            timer = null
            deadlineNanos = null
        }
    }

    /**
     * Caller must hold lock. Generation is bumped before disposing so the old timer's callback
     * cannot pass its check, and a deadline already past gives a zero delay.
     */
    private fun scheduleLocked() {
        generation += 1
        timer?.dispose()
        val scheduledDeadline = deadlineNanos ?: return
        val expectedGeneration = generation
        timer = Completable.timer(
            (scheduledDeadline - scheduler.now(TimeUnit.NANOSECONDS)).coerceAtLeast(0L),
            TimeUnit.NANOSECONDS,
            scheduler,
        ).subscribe {
            // Only fire if no newer schedule, pause or stop happened since this timer was armed.
            val shouldFire = synchronized(lock) {
                if (!stopped && generation == expectedGeneration && deadlineNanos == scheduledDeadline) {
                    generation += 1
                    timer = null
                    deadlineNanos = null
                    true
                } else {
                    false
                }
            }
            if (shouldFire) {
                onTimeout()
            }
        }
    }
}
