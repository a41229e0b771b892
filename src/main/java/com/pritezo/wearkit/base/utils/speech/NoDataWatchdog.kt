/*
 * All watchdogs share one daemon scheduler thread, and each keeps at most one pending timeout.
 * resume arms it, onData rearms only while armed, pause disarms, and release disarms for good.
 * Each schedule bumps generation, so a task that had already started when it was cancelled or
 * replaced sees a stale number and does nothing.
 */
package com.pritezo.wearkit.base.utils.speech

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Calls [onTimeout] once when no data came for [timeoutMs] while running; [onData] restarts the
 * wait, [pause] stops it until [resume].
 */
class NoDataWatchdog(
    private val timeoutMs: Long,
    private val onTimeout: () -> Unit,
) {
    private var future: ScheduledFuture<*>? = null
    private var released = false
    private var generation = 0L

    @Synchronized
    fun onData() {
        if (future != null) schedule()
    }

    @Synchronized
    fun pause() {
        future?.cancel(false)
        future = null
    }

    @Synchronized
    fun resume() {
        schedule()
    }

    @Synchronized
    fun release() {
        released = true
        pause()
    }

    private fun schedule() {
        if (released) return
        future?.cancel(false)
        val gen = ++generation
        future = EXECUTOR.schedule({
            synchronized(this) {
                if (released || future == null || gen != generation) return@schedule
                future = null
            }
            // onTimeout runs outside the lock, so it may call back into the watchdog, which stays
            // disarmed until resume.
            onTimeout()
        }, timeoutMs, TimeUnit.MILLISECONDS)
    }

    private companion object {
        val EXECUTOR = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "NoDataWatchdog").apply { isDaemon = true }
        }
    }
}
