package com.github.rennelio.audiokit

import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit

/**
 * A bounded queue between two tasks. The producer [stop]s it when it has no more to give; the
 * consumer keeps polling while it [isUsable]: running, or stopped with items still queued.
 */
class StateQueue<T>(capacity: Int) {
    private val deque = LinkedBlockingDeque<T>(capacity)

    @Volatile
    private var running = false

    /** Clears what an earlier run left and accepts items again. */
    fun start() {
        deque.clear()
        running = true
    }

    fun stop() {
        running = false
    }

    fun isUsable(): Boolean = running || deque.isNotEmpty()

    /** Waits for room when the queue is full. */
    @Throws(InterruptedException::class)
    fun put(item: T) {
        deque.putLast(item)
    }

    @Throws(InterruptedException::class)
    fun pollFirst(timeout: Long, unit: TimeUnit): T? = deque.pollFirst(timeout, unit)
}
