package com.pritezo.aikit.eyeear.internal

import com.daltenix.eyeEar.data.Session
import com.daltenix.eyeEar.data.SessionParameters
import com.daltenix.eyeEar.data.SessionPayload
import com.daltenix.eyeEar.data.SmartOptionExt
import com.pritezo.aikit.model.AiChatLocation

import java.util.UUID

internal const val AI_CHAT_IDLE_TIMEOUT_SECONDS: Long = 15L

internal fun submitEyeEarText(
    text: String,
    sessionIsCreated: () -> Boolean,
    requestToRespond: (Session) -> Unit,
    eventIdProvider: () -> String = { UUID.randomUUID().toString().replace("-", "") }
): Boolean {
    val normalizedText = text.trim()
    // Blank text or no session returns false, and requestToRespond is never called.
    if (normalizedText.isEmpty() || !sessionIsCreated()) return false
    // An exception from requestToRespond is reported as false.
    return runCatching {
        requestToRespond(
            Session(
                eventId = eventIdProvider(),
                type = "input_text.submit",
                payload = SessionPayload(
                    modality = "chat",
                    parameters = SessionParameters(text = normalizedText)
                )
            )
        )
        true
    }.getOrElse { false }
}

internal fun AiChatLocation?.toSmartOptionExt(): SmartOptionExt? {
    // A null or invalid location gives null. A missing address is sent as an empty string.
    return if (this?.isValid() == true) {
        SmartOptionExt(
            longitude = longitude,
            latitude = latitude,
            address = address.orEmpty()
        )
    } else {
        null
    }
}
