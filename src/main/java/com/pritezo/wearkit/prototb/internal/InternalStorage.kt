package com.pritezo.wearkit.prototb.internal

import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * The threads of one connector session: an I/O pool (each link's operation queue holds one of its
 * threads, reads and blocking writes use the others), one thread that decodes received frames in
 * order, and one thread on which the queued operations run ([getMainScheduler]).
 */
class InternalStorage : ExecutorProvider {

    private val ioExecutor: ExecutorService = Executors.newCachedThreadPool(NamedThreads("Pb-io"))
    private val computeExecutor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreads("Pb-codec"))
    private val mainExecutor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreads("Pb-main"))
    private val ioScheduler: Scheduler = Schedulers.from(ioExecutor)
    private val mainScheduler: Scheduler = Schedulers.from(mainExecutor)

    override fun getIoExecutor(): ExecutorService = ioExecutor

    override fun getComputeExecutor(): ExecutorService = computeExecutor

    override fun getIoScheduler(): Scheduler = ioScheduler

    override fun getMainScheduler(): Scheduler = mainScheduler

    override fun release() {
        ioExecutor.shutdownNow()
        computeExecutor.shutdownNow()
        mainExecutor.shutdownNow()
    }

    private class NamedThreads(private val prefix: String) : ThreadFactory {
        private val count = AtomicInteger()
        override fun newThread(r: Runnable): Thread {
            return Thread(r, "$prefix-${count.incrementAndGet()}").apply { isDaemon = true }
        }
    }
}
