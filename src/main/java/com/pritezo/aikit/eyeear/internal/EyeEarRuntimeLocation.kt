/*
 * Keeps the latest chat location for reads from any thread, and sends a location ping only while a
 * session exists.
 */
package com.pritezo.aikit.eyeear.internal

import com.pritezo.aikit.model.AiChatLocation

import java.util.concurrent.atomic.AtomicReference

internal class EyeEarRuntimeLocation(
    private val sessionIsCreated: () -> Boolean,
    private val sendPing: () -> Unit
) {
    private val latestLocation = AtomicReference<AiChatLocation?>(null)

    fun update(location: AiChatLocation?) {
        latestLocation.set(location)
    }

    fun current(): AiChatLocation? = latestLocation.get()

    /**
     * Returns false when no session exists or when either callback throws. It returns true only
     * after sendPing returns normally.
     */
    fun sendPingIfSessionCreated(): Boolean {
        return runCatching {
            if (!sessionIsCreated()) {
                false
            } else {
                sendPing()
                true
            }
        }.getOrDefault(false)
    }
}
