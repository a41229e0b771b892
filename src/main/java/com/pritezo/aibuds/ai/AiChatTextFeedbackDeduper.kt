/*
 * Keeps the last snapshot separately for ASR and answer text, keyed by isAsr. A send is allowed
 * only when dialog id, text or completeness differs from the snapshot just before it; reset
 * forgets both.
 */
package com.pritezo.aibuds.ai

/**
 * Suppresses consecutive identical ASR/answer text feedback snapshots.
 */
class AiChatTextFeedbackDeduper {
    private data class Snapshot(
        val dialogId: Int,
        val text: String,
        val isComplete: Boolean,
    )

    private val lastSnapshots = HashMap<Boolean, Snapshot>()

    fun shouldSend(
        dialogId: Int,
        isAsr: Boolean,
        text: String,
        isComplete: Boolean,
    ): Boolean {
        val snapshot = Snapshot(dialogId, text, isComplete)
        if (lastSnapshots[isAsr] == snapshot) return false
        lastSnapshots[isAsr] = snapshot
        return true
    }

    fun reset() {
        lastSnapshots.clear()
    }
}
