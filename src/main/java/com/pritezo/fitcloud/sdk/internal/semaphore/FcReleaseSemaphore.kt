package com.pritezo.fitcloud.sdk.internal.semaphore

import com.pritezo.wearkit.base.operation.semaphore.ReleaseSemaphore
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Handed to a running operation: releasing it lets the connection's queue start the next
 * operation. Only the first release is passed on.
 */
class FcReleaseSemaphore(private val semaphore: ReleaseSemaphore) : ReleaseSemaphore {

    private val released = AtomicBoolean(false)

    val isReleased: Boolean
        get() = released.get()

    override fun release() {
        if (released.compareAndSet(false, true)) {
            semaphore.release()
        }
    }
}
