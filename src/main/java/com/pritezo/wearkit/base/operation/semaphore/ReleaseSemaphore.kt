package com.pritezo.wearkit.base.operation.semaphore

/**
 * Given to a running operation: releasing lets the queue start the next one. Releasing again does
 * nothing.
 */
interface ReleaseSemaphore {
    fun release()
}
