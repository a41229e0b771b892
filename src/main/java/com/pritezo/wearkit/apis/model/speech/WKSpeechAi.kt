package com.pritezo.wearkit.apis.model.speech

/** The speech AI services the device can use. */
enum class WKSpeechAiSDK {
    STAR_BURST,
    MLT_CLOUD,
    EYE_EAR,
}

/** Why the phone's AI side failed, as told to the device. */
enum class WKSpeechAiError {
    AUTH,
    NETWORK,
    UN_SUPPORT,
    UNRECOGNIZED,
    OTHERS,
}

/**
 * A message of the device's speech AI: [type] (for example 302 the translation player's state,
 * 501/502 make an AI dial, 601/602 the ask answer and mode, 10001 leave the scene) and its [data].
 */
data class WKSpeechAiMessage(
    val type: Int,
    val data: Any? = null,
)

/** The ways two people use a chat translation. */
enum class WKChatTranslateMode(val value: Int) {
    FACE_TO_FACE(1),
    PRIVATE(2),
    PORTABLE(3),
}

/** The state of the translation's player on the device. */
enum class WKTranslatePlayerState(val value: Int) {
    STOP(0),
    START(1),
    PAUSE(2),
    RESUME(3),
}
