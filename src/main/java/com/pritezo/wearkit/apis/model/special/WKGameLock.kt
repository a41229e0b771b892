package com.pritezo.wearkit.apis.model.special

/**
 * The game lock feature is used to lock the device, and asks for a password when starting the viewing
 *
 * @property isEnabled Whether to turn it on
 * @property start Start time (minutes)
 * @property end End time (minutes)
 * @property password Password Empty string means no password
 */
data class WKGameLock(
        val isEnabled: Boolean,
        val password: String,
        val start: Int = 0,
        val end: Int = 0
)
