package com.pritezo.aikit.model

/**
 * What the AI side of a chat answers, as [com.pritezo.aikit.AiChatAbility.chat] reports it.
 */
sealed class AiOutputEvent {

    /** The session is up and the audio source streams to it. */
    object Connected : AiOutputEvent()

    /** A spoken answer starts. */
    object Start : AiOutputEvent()

    /** The answer's text so far. */
    data class Agent(val text: String, val isFinal: Boolean) : AiOutputEvent()

    /**
     * One chunk of the spoken answer (16 kHz mono 16-bit PCM, base64), numbered from 0 within the
     * answer. An empty chunk marks that the answer has been played to its end.
     */
    class Tts(val base64: String, val seq: Int, val isFinal: Boolean) : AiOutputEvent() {
        fun isEmpty(): Boolean = base64.isEmpty()
    }

    /** An intent of the answer for the app to carry out (the intent names of [AiChatResult]). */
    data class Command(val intent: String) : AiOutputEvent()

    /** A request of the answer (a photo) has ended, with or without its result. */
    data class Stop(val requestId: String, val isSuccess: Boolean) : AiOutputEvent()

    /** A time limit of the chat, in seconds. None of the kits reports one. */
    data class Duration(val duration: Int) : AiOutputEvent()
}
