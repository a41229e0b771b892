package com.pritezo.aibuds.ai

/**
 * Pure decision core for one chat turn.
 *
 * After the ASR final, upstream audio is muted until the answer is done. Non-continuous chat
 * finishes after TTS playback completes or the answer timeout fires; continuous chat unmutes
 * instead and goes on.
 */
internal class AiChatTurnGate(
    private val continuousChat: Boolean,
    /** Interrupt allowed → upstream audio is never muted. */
    private val interruptAllowed: Boolean,
) {
    enum class Action {
        NONE,
        /**
         * ASR final before any answer: mute upstream and start the answer-timeout.
         */
        MUTE_WITH_TIMEOUT,
        /** ASR final after the answer started: mute upstream, but do not arm a new timeout. */
        MUTE,
        /** Answer chunk in non-continuous mode: cancel the answer-timeout. */
        CANCEL_TIMEOUT,
        /** Answer chunk in continuous mode: restart the answer-timeout. */
        REARM_TIMEOUT,
        /** Answer-timeout during photo.understand: keep waiting for the photo result. */
        WAIT_PHOTO,
        UNMUTE,
        /** Non-continuous mode: end the turn. */
        FINISH,
    }

    /**
     * Volatile so reads of muted on other threads see the latest value.
     */
    @Volatile
    var muted = false
        private set

    private var answerStarted = false

    /** ASR final. */
    fun onAsrFinal(): Action {
        // A second ASR final while muted arms no second timeout.
        if (interruptAllowed || muted) return Action.NONE
        muted = true
        // Once the answer has begun, its chunks manage the timeout, so only muting is needed.
        return if (answerStarted) Action.MUTE else Action.MUTE_WITH_TIMEOUT
    }

    fun onAnswerChunk(): Action {
        answerStarted = true
        return if (continuousChat) Action.REARM_TIMEOUT else Action.CANCEL_TIMEOUT
    }

    /** Actual TTS playback completion. */
    fun onTtsPlayComplete(photoUnderstandInFlight: Boolean): Action =
        if (photoUnderstandInFlight) Action.NONE else if (continuousChat) release() else Action.FINISH

    fun onAnswerTimeout(photoUnderstandInFlight: Boolean): Action = when {
        photoUnderstandInFlight -> Action.WAIT_PHOTO
        continuousChat -> release()
        else -> Action.FINISH
    }

    /**
     * answerStarted is reset even when not muted, so the next ASR final arms a fresh timeout.
     */
    private fun release(): Action {
        answerStarted = false
        if (!muted) return Action.NONE
        muted = false
        return Action.UNMUTE
    }
}
