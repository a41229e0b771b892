/*
 * Decides when a streaming recognition run may be declared complete. It combines source stop, a
 * tail signal, and counts of final deliveries and post-processing still in flight. State changes
 * under the object lock, while onComplete and onTailSettle run after the lock is released.
 * onComplete fires at most once, when completeIfReady flips completed. With autoStop false,
 * completion never fires.
 */
package com.pritezo.aikit.mltcloud.internal

import kotlin.math.max

internal class MltStreamAsrCompletion(
    private val autoStop: Boolean,
    private val requireFinalBeforeClose: Boolean = false,
    private val onTailSettle: (() -> Unit)? = null,
    private val onComplete: () -> Unit
) {
    private var sourceStopped = false
    private var tailReady = false
    private var completed = false
    /**
     * The cutoff is Long.MAX_VALUE until the source stops, so no sequence counts as a tail signal
     * before then.
     */
    private var stopCutoff = Long.MAX_VALUE
    private var latestPartialSequence = 0L
    private var latestFinalSequence = 0L
    private var latestTailSignalSequence = 0L
    private var pendingFinalDeliveries = 0
    private var pendingPostProcessing = 0

    fun onPartial(sequence: Long) = synchronized(this) {
        latestPartialSequence = max(latestPartialSequence, sequence)
    }

    fun onSourceStopped(callbackCutoff: Long) {
        val done = synchronized(this) {
            sourceStopped = true
            stopCutoff = callbackCutoff
            refreshTailReady()
            completeIfReady()
        }
        if (done) onComplete()
    }

    fun onClose(sequence: Long) {
        val done = synchronized(this) {
            // With requireFinalBeforeClose set, a close counts only when no partial is newer than
            // the latest final. For example, partial 7 with final 5 leaves the close ignored.
            if (!requireFinalBeforeClose || latestFinalSequence >= latestPartialSequence) {
                latestTailSignalSequence = max(latestTailSignalSequence, sequence)
                refreshTailReady()
            }
            completeIfReady()
        }
        if (done) onComplete()
    }

    fun onSessionStopped() {
        val done = synchronized(this) {
            sourceStopped = true
            tailReady = true
            completeIfReady()
        }
        if (done) onComplete()
    }

    fun onTailTimeout() {
        val done = synchronized(this) {
            // A timeout is ignored before the source stops. Returning here also releases the lock.
            if (!sourceStopped) return
            tailReady = true
            completeIfReady()
        }
        if (done) onComplete()
    }

    fun onPostProcessingStarted() = synchronized(this) {
        // Post-processing is not counted once completion has already fired.
        if (!completed) pendingPostProcessing++
    }

    /**
     * Returns null after completion, so late finals get no reservation. Otherwise the reservation
     * carries the sequence on to onFinalDelivered.
     */
    fun onFinalStarted(sequence: Long, hasPostProcessing: Boolean): MltFinalReservation? = synchronized(this) {
        if (completed) {
            null
        } else {
            pendingFinalDeliveries++
            if (hasPostProcessing) pendingPostProcessing++
            MltFinalReservation(sequence)
        }
    }

    fun onFinalDelivered(reservation: MltFinalReservation) {
        val settleTail: Boolean
        val done = synchronized(this) {
            // The count floors at zero, so unmatched deliveries cannot drive it negative.
            if (pendingFinalDeliveries > 0) pendingFinalDeliveries--
            latestFinalSequence = max(latestFinalSequence, reservation.sequence)
            // When onTailSettle is set, a final past the cutoff calls it instead of marking the
            // tail ready. For example, with cutoff 10, final 12 settles, while final 9 takes the
            // else path and 9 > 10 fails.
            if (onTailSettle != null && sourceStopped && reservation.sequence > stopCutoff) {
                settleTail = !completed
            } else {
                latestTailSignalSequence = max(latestTailSignalSequence, reservation.sequence)
                refreshTailReady()
                settleTail = false
            }
            completeIfReady()
        }
        if (settleTail) onTailSettle?.invoke()
        if (done) onComplete()
    }

    private fun refreshTailReady() {
        // The tail becomes ready only from a signal strictly above the cutoff, and only after the
        // source has stopped.
        if (sourceStopped && latestTailSignalSequence > stopCutoff) tailReady = true
    }

    fun onPostProcessingFinished() {
        val done = synchronized(this) {
            if (pendingPostProcessing > 0) pendingPostProcessing--
            completeIfReady()
        }
        if (done) onComplete()
    }

    private fun completeIfReady(): Boolean {
        // Completion requires autoStop, a stopped source, a ready tail, and no pending finals or
        // post-processing, and it can happen only once.
        if (!autoStop || !sourceStopped || !tailReady || pendingFinalDeliveries != 0 || pendingPostProcessing != 0 || completed) return false
        completed = true
        return true
    }
}
