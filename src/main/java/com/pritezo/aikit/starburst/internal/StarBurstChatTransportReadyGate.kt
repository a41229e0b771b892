/*
 * Calls onReady at most once, only after local audio is ready and an open WebSocket has been seen.
 * Flags change under lock, but isWebSocketOpen and onReady are called outside it. Once invalidate
 * is called, later marks return false and nothing is delivered.
 */
package com.pritezo.aikit.starburst.internal

internal class StarBurstChatTransportReadyGate(
    private val isWebSocketOpen: () -> Boolean,
    private val onReady: () -> Unit
) {
    private val lock = Any()
    private var localAudioReady: Boolean = false
    private var webSocketOpenObserved: Boolean = false
    private var readyDelivered: Boolean = false
    private var isActive: Boolean = true

    fun markLocalAudioReady(): Boolean {
        val active =
            synchronized(lock) {
                if (!isActive) return false
                localAudioReady = true
                true
            }
        if (active) maybeDeliverReady()
        return active
    }

    fun markWebSocketOpen(): Boolean {
        // A closed socket is not recorded, so a later call must mark it again.
        if (!isWebSocketOpen()) return false
        val active =
            synchronized(lock) {
                if (!isActive) return false
                webSocketOpenObserved = true
                true
            }
        if (active) maybeDeliverReady()
        return active
    }

    fun invalidate() {
        synchronized(lock) { isActive = false }
    }

    private fun maybeDeliverReady() {
        val shouldVerify =
            synchronized(lock) {
                isActive && !readyDelivered && localAudioReady && webSocketOpenObserved
            }
        // The socket is checked outside the lock, so every flag is checked again under the lock
        // before the one-time delivery is claimed.
        if (!shouldVerify || !isWebSocketOpen()) return

        val shouldDeliver =
            synchronized(lock) {
                if (!isActive || readyDelivered || !localAudioReady || !webSocketOpenObserved) return
                readyDelivered = true
                true
            }
        if (shouldDeliver) onReady()
    }
}
