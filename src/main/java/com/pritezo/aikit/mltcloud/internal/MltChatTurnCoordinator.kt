/*
 * Tracks one voice chat through LISTENING, THINKING and SPEAKING, with every read and write of its
 * fields made under a single lock. Each listening period has its own token; starting a turn
 * consumes that token and returns a turn that the caller passes back to every later call. Calls
 * that name a stale token or turn, or arrive in the wrong state, return null or false and change
 * nothing. LLM text is only accepted while the turn is thinking, and speaking can only begin once
 * the LLM has ended. A turn goes back to listening either by abortTurn or by claiming playback
 * completion first and then resuming, and each return to listening issues a fresh token.
 */
package com.pritezo.aikit.mltcloud.internal

internal class MltChatTurnCoordinator {
    private val lock = Any()
    private var currentState = MltChatState.LISTENING
    private var nextGeneration = 1L
    private var nextDialogId = 1
    private var nextListeningGeneration = 2L
    /**
     * The first token has generation 1, and nextListeningGeneration starts at 2, so the first
     * token made by enterListeningLocked gets a different generation.
     */
    private var activeListeningToken: MltChatListeningToken? = MltChatListeningToken(1L)
    private var activeTurn: ActiveTurn? = null

    val state: MltChatState
        get() = synchronized(lock) { currentState }

    fun currentListeningToken(): MltChatListeningToken? = synchronized(lock) { activeListeningToken }

    fun startTurn(): MltChatTurn? = synchronized(lock) {
        // Returns null while a turn runs, or after claimIdleTimeout has cleared the token.
        val listeningToken = activeListeningToken ?: return@synchronized null
        startTurnLocked(listeningToken)
    }

    fun startTurn(listeningToken: MltChatListeningToken): MltChatTurn? = synchronized(lock) {
        startTurnLocked(listeningToken)
    }

    /**
     * On success the state stays LISTENING but the token is cleared, so both startTurn overloads
     * return null from then on; only enterListeningLocked issues a new token, and it runs only
     * when a turn ends.
     */
    fun claimIdleTimeout(listeningToken: MltChatListeningToken): Boolean = synchronized(lock) {
        if (currentState != MltChatState.LISTENING || activeListeningToken != listeningToken) return@synchronized false
        activeListeningToken = null
        true
    }

    private fun startTurnLocked(listeningToken: MltChatListeningToken): MltChatTurn? {
        if (currentState != MltChatState.LISTENING || activeListeningToken != listeningToken) return null
        // The counters advance on every started turn, aborted ones included: the first turn gets
        // generation 1 and dialog id 1, the next gets 2 and 2.
        val turn = MltChatTurn(nextGeneration++, nextDialogId++)
        activeListeningToken = null
        activeTurn = ActiveTurn(turn)
        currentState = MltChatState.THINKING
        return turn
    }

    fun isThinking(turn: MltChatTurn): Boolean = synchronized(lock) {
        currentState == MltChatState.THINKING && activeTurn?.turn == turn
    }

    fun isSpeaking(turn: MltChatTurn): Boolean = synchronized(lock) {
        currentState == MltChatState.SPEAKING && activeTurn?.turn == turn
    }

    fun acceptLlmEvent(turn: MltChatTurn, event: MltChatEvent, isDomestic: Boolean): MltChatUpdate? = synchronized(lock) {
        val turnState = activeTurn?.takeIf { it.turn == turn && currentState == MltChatState.THINKING } ?: return@synchronized null
        // Events that arrive after the ending event are dropped.
        if (turnState.llmEnded) return@synchronized null
        // Domestic events replace the stored answer, while other events are appended to it; for
        // the deltas "Hel" then "lo", the answer becomes "lo" in the first case and "Hello" in the
        // second.
        turnState.answer = if (isDomestic) event.delta else turnState.answer + event.delta
        if (event.ended) turnState.llmEnded = true
        MltChatUpdate(text = turnState.answer, ended = event.ended)
    }

    /**
     * Succeeds only after the ending LLM event, so speaking never starts while text is still
     * arriving.
     */
    fun beginSpeaking(turn: MltChatTurn): Boolean = synchronized(lock) {
        val turnState = activeTurn?.takeIf {
            it.turn == turn && currentState == MltChatState.THINKING && it.llmEnded
        } ?: return@synchronized false
        currentState = MltChatState.SPEAKING
        turnState.speakingStarted = true
        true
    }

    /**
     * Works from THINKING or SPEAKING, and returns false for a stale turn or one that is already
     * back to listening.
     */
    fun abortTurn(turn: MltChatTurn): Boolean = synchronized(lock) {
        if (activeTurn?.turn != turn || currentState == MltChatState.LISTENING) return@synchronized false
        activeTurn = null
        enterListeningLocked()
        true
    }

    fun completePlayback(turn: MltChatTurn): Boolean = synchronized(lock) {
        if (!claimPlaybackCompleteLocked(turn)) return@synchronized false
        resumeListeningAfterPlaybackLocked(turn)
    }

    /**
     * Only the first claim for a turn succeeds, because of the playbackCompleted flag; the caller
     * then decides when to call resumeListeningAfterPlayback.
     */
    fun claimPlaybackComplete(turn: MltChatTurn): Boolean = synchronized(lock) {
        claimPlaybackCompleteLocked(turn)
    }

    fun resumeListeningAfterPlayback(turn: MltChatTurn): Boolean = synchronized(lock) {
        resumeListeningAfterPlaybackLocked(turn)
    }

    private fun claimPlaybackCompleteLocked(turn: MltChatTurn): Boolean {
        val turnState = activeTurn?.takeIf {
            it.turn == turn &&
                currentState == MltChatState.SPEAKING &&
                it.speakingStarted &&
                !it.playbackCompleted
        } ?: return false
        turnState.playbackCompleted = true
        return true
    }

    /**
     * This requires an earlier successful claim, so resuming cannot skip the completion step.
     */
    private fun resumeListeningAfterPlaybackLocked(turn: MltChatTurn): Boolean {
        activeTurn?.takeIf {
            it.turn == turn &&
                currentState == MltChatState.SPEAKING &&
                it.playbackCompleted
        } ?: return false
        activeTurn = null
        enterListeningLocked()
        return true
    }

    private fun enterListeningLocked() {
        currentState = MltChatState.LISTENING
        // A fresh token is issued here, so tokens issued before the turn no longer match.
        activeListeningToken = MltChatListeningToken(nextListeningGeneration++)
    }

    /**
     * Holds the mutable progress of the active turn; it is only read or written while the lock is
     * held.
     */
    private class ActiveTurn(
        val turn: MltChatTurn,
        var answer: String = "",
        var llmEnded: Boolean = false,
        var speakingStarted: Boolean = false,
        var playbackCompleted: Boolean = false,
    )
}
