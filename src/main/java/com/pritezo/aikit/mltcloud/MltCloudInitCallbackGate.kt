package com.pritezo.aikit.mltcloud

/**
 * Tracks the current initialization generation. Once a generation completes or is invalidated,
 * later callbacks of that generation are ignored; invalidation runs its action while holding the
 * gate's lock.
 */
internal class MltCloudInitCallbackGate {
    /**
     * Any callback holding an older generation now fails isActive and complete.
     */
    private var activeGeneration = 0L
    private var isCompleted = false

    @Synchronized
    fun begin(): Long {
        activeGeneration += 1L
        isCompleted = false
        return activeGeneration
    }

    @Synchronized
    fun invalidate(action: () -> Unit) {
        activeGeneration += 1L
        isCompleted = false
        action()
    }

    @Synchronized
    fun isActive(generation: Long): Boolean =
        generation == activeGeneration && !isCompleted

    @Synchronized
    fun complete(generation: Long, action: () -> Unit): Boolean {
        if (generation != activeGeneration || isCompleted) {
            return false
        }
        // Marked before action runs, so a re-entrant complete for this generation returns false.
        isCompleted = true
        action()
        return true
    }
}
