package com.pritezo.fitcloud.sdk.internal.ability.speech

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.LockSupport

/**
 * Rate controller for real-time PCM playback.
 *
 * Keeps an internal schedule of when the queued audio is due to finish: [schedule] reserves
 * playback time, and [pace] waits while more than [slackNanos] of audio would be ahead of the
 * clock, so up to [slackNanos] of audio may be decoded ahead of playback.
 */
internal class PlaybackPacer(
    private val slackNanos: Long,
    private val nanoTimeSource: () -> Long = System::nanoTime,
    private val sleeper: (Long) -> Unit = LockSupport::parkNanos,
    private val isCancelled: () -> Boolean = { false },
) {
    private var nextDueNanos: Long? = null

    /**
     * Block until decoding may proceed (slack budget allows).
     * Throws if cancellation is observed while waiting.
     */
    fun pace(playbackTimeNanos: Long) {
        require(playbackTimeNanos > 0)

        while (true) {
            checkCancelled()
            val now = nanoTimeSource()
            val dueNanos = nextDueNanos
            // An empty or already-played schedule restarts at the current time, so an underrun
            // never lets playback run early.
            if (dueNanos == null || dueNanos <= now) {
                nextDueNanos = now
                break
            }

            // Waits until adding this packet keeps the queued audio within the slack. For example,
            // with 30 ms already queued, a 20 ms packet and 40 ms slack, it waits 10 ms.
            val waitNanos = dueNanos - now + playbackTimeNanos - slackNanos
            if (waitNanos <= 0) break
            sleepFor(waitNanos)
        }
    }

    /** Reserve audio budget after a packet has been accepted for playback. */
    fun schedule(playbackTimeNanos: Long) {
        require(playbackTimeNanos > 0)

        val now = nanoTimeSource()
        val base = nextDueNanos ?: now
        // Taking the later of the due time and now means idle gaps earn no playback credit.
        nextDueNanos = maxOf(base, now) + playbackTimeNanos
    }

    private fun sleepFor(waitNanos: Long) {
        // Each sleep is capped at 10 ms, so cancellation and interrupts are noticed at least that
        // often.
        sleeper(waitNanos.coerceAtMost(MIN_SLEEP_NANOS))
        checkCancelled()
    }

    private fun checkCancelled() {
        if (isCancelled() || Thread.currentThread().isInterrupted) {
            throw CancellationException("Playback pacing cancelled")
        }
    }

    /** Discard pacing state after playback is closed. */
    fun reset() {
        nextDueNanos = null
    }

    /** Block until previously-paced playback would be finished. */
    fun drain() {
        while (true) {
            checkCancelled()
            val end = nextDueNanos ?: break
            val remainingNanos = end - nanoTimeSource()
            if (remainingNanos <= 0L) break
            sleepFor(remainingNanos)
        }
        // The schedule stays non-null but is now due, so the next pace call passes at once.
        if (nextDueNanos != null) nextDueNanos = nanoTimeSource()
    }

    private companion object {
        val MIN_SLEEP_NANOS = TimeUnit.MILLISECONDS.toNanos(10)
    }
}
