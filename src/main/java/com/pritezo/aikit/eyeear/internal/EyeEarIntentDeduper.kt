/*
 * Suppresses repeated chat intents within a time window. shouldHandleResponse takes a response's
 * intents, records the first intent's music selection value as pending and accepts only the first
 * response id that carries a music selection. shouldEmit drops an id-less call that repeats that
 * pending value. Otherwise it keys each intent by intent, query and value and rejects repeats
 * within dedupeWindowMs, unless a music selection comes from a different response id.
 */
package com.pritezo.aikit.eyeear.internal

import com.pritezo.aikit.model.AiChatResult

internal class EyeEarIntentDeduper(
    private val dedupeWindowMs: Long,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
) {

    private val recentIntentEmits = HashMap<String, Emit>()

    private val musicResponseIds = HashSet<String>()

    private var pendingMusicCallbackValue: String? = null

    fun shouldHandleResponse(
        responseId: String,
        intents: List<AiChatResult.OnIntent>,
    ): Boolean {
        pendingMusicCallbackValue = intents.firstOrNull()
            ?.takeIf { it.isMusicSelection() }
            ?.value
        val hasMusicSelection = intents.any { it.isMusicSelection() }
        if (!hasMusicSelection) {
            return true
        }
        // add returns false for an id already seen, so a duplicate music response is refused; ids
        // are never removed.
        return musicResponseIds.add(responseId)
    }

    fun shouldEmit(
        intent: AiChatResult.OnIntent,
        responseId: String? = null,
    ): Boolean {
        // A callback without a response id that repeats the pending music selection is dropped.
        if (responseId == null) {
            val pendingValue = pendingMusicCallbackValue
            // The first id-less call consumes the pending value, whether or not it matches.
            pendingMusicCallbackValue = null
            if (intent.isMusicSelection() && intent.value == pendingValue) {
                return false
            }
        }
        val now = nowProvider()
        val musicResponseId = responseId.takeIf { intent.isMusicSelection() }
        val key = listOf(
            intent.intent,
            intent.query.orEmpty(),
            intent.value.orEmpty(),
        ).joinToString("|")
        // Stale entries are pruned on each call, so the map holds only emits from the current
        // window.
        recentIntentEmits.entries.removeAll { (_, previous) ->
            now - previous.time > dedupeWindowMs
        }
        val previous = recentIntentEmits[key]
        val hasDifferentMusicResponse =
            musicResponseId != null &&
                    previous?.responseId != null &&
                    musicResponseId != previous.responseId
        // Example: with a 1000 ms window, the same key is dropped at t=500 but emitted again at
        // exactly t=1000. At t=500 it also gets through if it is a music selection from response
        // "b" after "a".
        if (previous != null && now - previous.time < dedupeWindowMs && !hasDifferentMusicResponse) {
            if (musicResponseId != null) {
                // Records the newer response id without moving the window's start time.
                recentIntentEmits[key] = previous.copy(responseId = musicResponseId)
            }
            return false
        }
        recentIntentEmits[key] = Emit(
            time = now,
            responseId = musicResponseId,
        )
        return true
    }

    private data class Emit(
        val time: Long,
        val responseId: String?,
    )
}

/**
 * A music selection is a "music.play" intent with a non-blank value.
 */
internal fun AiChatResult.OnIntent.isMusicSelection(): Boolean {
    return intent == "music.play" && !value.isNullOrBlank()
}
