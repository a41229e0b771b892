/*
 * Tracks numbered download rounds with two atomic counters. nextRound starts a round, markFinished
 * records the highest finished round, and isCurrentRoundFinished compares the two, so a late
 * completion of an old round cannot mark a newer one done.
 */
package com.pritezo.wearkit.abmate.internal.ability.file

import java.util.concurrent.atomic.AtomicInteger

internal class OtaDownloadState {
    private val currentRound = AtomicInteger(0)
    private val finishedRound = AtomicInteger(0)

    fun nextRound(): Int {
        return currentRound.incrementAndGet()
    }

    fun currentRound(): Int = currentRound.get()

    /**
     * The compare-and-set loop keeps finishedRound at the largest round ever reported. For
     * example, with finishedRound at 3, markFinished(2) returns at once and markFinished(5) stores
     * 5. A failed CAS means another thread changed the value, so the loop retries.
     */
    fun markFinished(round: Int) {
        while (true) {
            val observed = finishedRound.get()
            if (round <= observed) {
                return
            }
            if (finishedRound.compareAndSet(observed, round)) {
                return
            }
        }
    }

    /**
     * This is true initially (0 >= 0). After nextRound returns 4, it stays false until
     * markFinished(4) or a higher round is called.
     */
    val isCurrentRoundFinished: Boolean
        get() = finishedRound.get() >= currentRound.get()
}
