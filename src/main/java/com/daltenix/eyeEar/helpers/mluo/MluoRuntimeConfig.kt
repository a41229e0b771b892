package com.daltenix.eyeEar.helpers.mluo

/**
 * wsUrl is private. Read resolvedWsUrl so an empty value gets the default.
 */
data class MluoRuntimeConfig(
    val enabled: Boolean,
    val deviceSN: String,
    val bearerToken: String,
    private val wsUrl: String
) {
    // Falls back to the default endpoint when no URL is configured
    val resolvedWsUrl: String
        get() = wsUrl.ifEmpty { "wss://avatar.mltcloud.com/ws/v2/translation" }

}
