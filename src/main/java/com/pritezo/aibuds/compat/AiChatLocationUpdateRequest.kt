package com.pritezo.aibuds.compat

import com.pritezo.aikit.model.AiChatLocation

/** What a location from Flutter asks of the AI chat. */
sealed class AiChatLocationUpdateRequest {
    /** Both coordinates absent: the chat has no location. */
    object Clear : AiChatLocationUpdateRequest()

    data class Update(val location: AiChatLocation) : AiChatLocationUpdateRequest()

    /** One coordinate absent, or one out of range. */
    object Invalid : AiChatLocationUpdateRequest()
}

fun parseAiChatLocationUpdate(latitude: Double?, longitude: Double?): AiChatLocationUpdateRequest {
    if (latitude == null && longitude == null) return AiChatLocationUpdateRequest.Clear
    val location = AiChatLocation.from(null, latitude, longitude) ?: return AiChatLocationUpdateRequest.Invalid
    return AiChatLocationUpdateRequest.Update(location)
}
