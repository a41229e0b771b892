package com.pritezo.aikit.model

/**
 * What the user put into a chat, as [com.pritezo.aikit.AiChatAbility.chat] reports it.
 */
sealed class AiInputEvent {

    /** The user's speech as recognized so far (one dialog's text, growing until it is final). */
    data class Record(val text: String) : AiInputEvent()
}
