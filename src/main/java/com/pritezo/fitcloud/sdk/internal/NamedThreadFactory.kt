/*
 * Creates threads named customName-thread-N, with N counting up from 1 across all threads from
 * this factory, each one non-daemon and at normal priority.
 */
package com.pritezo.fitcloud.sdk.internal

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

internal class NamedThreadFactory(customName: String) : ThreadFactory {
    private val namePrefix: String
    private val threadCounter = AtomicInteger(1)

    init {
        namePrefix = customName
    }

    override fun newThread(r: Runnable): Thread {
        // A stack size of 0 leaves the JVM default, and the new thread joins the calling thread's
        // group.
        val t = Thread(
            Thread.currentThread().threadGroup,
            r, namePrefix + "-thread-" + threadCounter.getAndIncrement(),
            0
        )
        // A new thread inherits the daemon flag and priority of the thread that creates it, so
        // both are reset here.
        if (t.isDaemon) {
            t.isDaemon = false
        }
        if (t.priority != Thread.NORM_PRIORITY) {
            t.priority = Thread.NORM_PRIORITY
        }
        return t
    }
}
