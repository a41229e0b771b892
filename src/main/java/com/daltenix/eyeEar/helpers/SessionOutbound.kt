package com.daltenix.eyeEar.helpers

/**
 * A value tagged with the WebSocket generation it belongs to. Pure data — no
 * Android coupling.
 */
data class SessionOutbound(val generation: Long, val value: Any?)
