package com.pritezo.aikit.starburst.internal

// Keeps only the first completed ASR payload per dialog and text; incomplete payloads always pass.
internal class StarBurstFinalAsrDeduper {
    private val emitted = HashSet<Key>()

    @Synchronized
    fun shouldEmit(dialogId: Int, isComplete: Boolean, text: String?): Boolean {
        // A repeat of the same dialogId and text is dropped, and null text is its own key. Entries
        // are never removed.
        return !isComplete || emitted.add(Key(dialogId, text))
    }

    private data class Key(
        val dialogId: Int,
        val text: String?
    )
}
