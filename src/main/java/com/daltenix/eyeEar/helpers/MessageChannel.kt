/*
 * Wraps an unbounded coroutine channel as a queue: offer adds a message without suspending,
 * receiveMessage suspends until one arrives, and clear drains whatever is pending.
 */
package com.daltenix.eyeEar.helpers

import kotlinx.coroutines.channels.Channel

class MessageChannel {
    private val channel = Channel<Any>(Channel.UNLIMITED)

    fun offer(message: Any): Boolean = channel.trySend(message).isSuccess

    suspend fun receiveMessage(): Any = channel.receive()

    fun clear() {
        while (channel.tryReceive().isSuccess) {
            // Discard pending messages.
        }
    }
}
