/*
 * Runs start only while isActive holds, and runs stop under the same lock, so a stop cannot fall
 * between the active check and start.
 */
package com.pritezo.aikit.mltcloud.internal

/** Serializes player start with player stop. */
internal class MltChatPlayerLifecycle {
    private val lock = Any()

    fun startIfActive(isActive: () -> Boolean, start: () -> Unit): Boolean = synchronized(lock) {
        if (!isActive()) return false
        start()
        true
    }

    fun stop(stop: () -> Unit) = synchronized(lock) {
        stop()
    }
}
