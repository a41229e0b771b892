package com.pritezo.aikit

import com.pritezo.aikit.audio.AiAudioSource
import com.pritezo.aikit.audio.AiPhotoSource
import com.pritezo.aikit.model.AiChatLocation
import com.pritezo.aikit.model.AiChatResult
import com.pritezo.aikit.player.AiChatTtsPlayer

import io.reactivex.rxjava3.core.Observable

interface AiChatAbility {
    fun chat(
        audioSource: AiAudioSource,
        photoSource: AiPhotoSource? = null,
        locale: String,
        vadEnabled: Boolean,
        multiModeEnabled: Boolean,
        isSupportEcho: Boolean = true,
        location: AiChatLocation? = null,
        ttsPlayer: AiChatTtsPlayer? = null,
        voiceId: String? = null,
    ): Observable<AiChatResult>

    /**
     * Defaults to false, so kits without text input report every text as not sent.
     */
    fun sendText(text: String): Boolean = false

    /**
     * Defaults do nothing, so kits without location support ignore location updates.
     */
    fun updateLocation(location: AiChatLocation?) = Unit

    fun updateLocationSendPing() = Unit
}
