package com.pritezo.aikit.starburst.internal

import java.util.concurrent.atomic.AtomicBoolean

// Tracks a text-originated request: first waiting for its response, then waiting for the next voice turn.
internal class StarBurstTextRequestLifecycle {
    private val waitingForResponse = AtomicBoolean(false)
    private val awaitingVoiceResume = AtomicBoolean(false)

    // Starts a new text request and clears any armed voice resume.
    fun begin() {
        waitingForResponse.set(true)
        awaitingVoiceResume.set(false)
    }

    fun clear() {
        waitingForResponse.set(false)
        awaitingVoiceResume.set(false)
    }

    // On a complete response: if a text request was waiting for it, arm the voice resume.
    fun onResponse(isComplete: Boolean) {
        // compareAndSet lets only the first complete response after begin arm the resume.
        // Responses with no pending request change nothing.
        if (isComplete && waitingForResponse.compareAndSet(true, false)) {
            awaitingVoiceResume.set(true)
        }
    }

    // A voice turn disarms the voice resume.
    fun onVoiceTurn() {
        awaitingVoiceResume.set(false)
    }

    // True when neither a text response nor a voice resume is pending.
    fun shouldCompleteOnOver(): Boolean {
        // The two flags are read separately, not as one snapshot. This always gives the opposite
        // of shouldRestartVoiceOnOver.
        return !waitingForResponse.get() && !awaitingVoiceResume.get()
    }

    // True while a text response or a voice resume is pending.
    fun shouldRestartVoiceOnOver(): Boolean {
        return waitingForResponse.get() || awaitingVoiceResume.get()
    }

    // Keep the audio source when the recorder stops while a text response or a voice resume is pending.
    fun shouldKeepAudioSourceOnRecorderStop(): Boolean {
        return waitingForResponse.get() || awaitingVoiceResume.get()
    }
}
