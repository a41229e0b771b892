/*
 * Picks the chat voice, using the caller's voice id unless it is null or blank.
 */
package com.pritezo.aikit.eyeear.internal

internal object EyeEarChatVoiceSelector {

    const val DEFAULT_VOICE_ID = "en-US-JennyNeural"

    fun select(voiceId: String?): String {
        return voiceId?.takeIf { it.isNotBlank() } ?: DEFAULT_VOICE_ID
    }
}
