/*
 * Small helpers for device handling: releasing a pending AI chat, mapping camera fps to a quality
 * level, and deciding whether a camera message exits.
 */
package com.pritezo.aibuds

import com.pritezo.wearkit.apis.model.core.WKDeviceType

import kotlin.ranges.coerceIn

fun rejectPendingDeviceAIChat(releasePendingChat: () -> Boolean, onReleased: () -> Unit): Boolean {
    val hadPending = releasePendingChat()
    if (hadPending) onReleased()
    return hadPending
}

fun cameraPreviewQualityForFps(fps: Int): Int {
    // fps is clamped to 5..30 first, so 3 gives 1, 22 gives 2 and 60 gives 3.
    return when (fps.coerceIn(5, 30)) {
        in 5..20 -> 1
        in 21..25 -> 2
        else -> 3
    }
}

fun cameraMessageShouldExitSession(message: Int, deviceType: WKDeviceType): Boolean {
    // Message 1 exits on every device type except PROTO_TB.
    return message == 1 && deviceType != WKDeviceType.PROTO_TB
}
