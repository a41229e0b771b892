package com.pritezo.wearkit.apis.ability.special

/** Receives what the device's chat assistant produces. */
interface WKChatGptCallback {
    /** The answer's text. */
    fun answer(text: String)

    /** The text to be spoken. */
    fun tts(text: String)
}
