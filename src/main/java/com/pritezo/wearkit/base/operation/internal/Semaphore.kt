package com.pritezo.wearkit.base.operation.internal

import com.pritezo.wearkit.base.operation.semaphore.ReleaseSemaphore
import java.util.concurrent.CountDownLatch

/**
 * The semaphore of one running operation: the queue waits until it is released.
 */
class Semaphore : ReleaseSemaphore {
    private val latch = CountDownLatch(1)

    override fun release() {
        latch.countDown()
    }

    @Throws(InterruptedException::class)
    fun awaitRelease() {
        latch.await()
    }
}
