/*
 * Reports the outcome of starting a recording exactly once: compare-and-set lets whichever
 * callback arrives first win, and any later calls, from any thread, do nothing.
 */
package com.pritezo.aibuds.ai

import java.util.concurrent.atomic.AtomicBoolean

class AiRecordStartGate(private val callback: (Result<Unit>) -> Unit) {

    private val completed = AtomicBoolean(false)

    val isPending: Boolean
        get() = !completed.get()

    fun onStreamStarted() {
        if (completed.compareAndSet(false, true)) {
            callback(Result.success(Unit))
        }
    }

    fun onTerminated(error: Throwable) {
        if (completed.compareAndSet(false, true)) {
            callback(Result.failure(error))
        }
    }
}
