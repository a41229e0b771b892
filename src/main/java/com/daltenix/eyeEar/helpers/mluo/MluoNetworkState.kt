package com.daltenix.eyeEar.helpers.mluo

/**
 * Network states of the WebSocket connection.
 */
enum class MluoNetworkState {
    CONNECTING,
    CONNECTED,
    DEGRADED,
    BACKPRESSURE,
    RECONNECTING,
    SUSPENDED,
    RECOVERED,
    FALLBACK,
    FAILED,
}
