package com.pritezo.fitcloud.sdk.internal

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

/**
 * The threads of one connector: I/O and compute pools, and the single thread on which received
 * packets are handed on in order.
 */
class SdkSession : SdkResources {

    private val ioThreads: ExecutorService = Executors.newCachedThreadPool(threadFactory("Fc#IO"))
    private val computeThreads: ExecutorService =
        Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors().coerceAtLeast(1), threadFactory("Fc#Compute"))
    private val packetExecutor: ExecutorService = Executors.newSingleThreadExecutor(threadFactory("Fc#Packet"))

    private val ioPool: Scheduler = Schedulers.from(ioThreads)

    /** Received packets are delivered here, one at a time, in the order they came. */
    val packetReceiveCallbackScheduler: Scheduler = Schedulers.from(packetExecutor)

    fun threadFactory(name: String): ThreadFactory = NamedThreadFactory(name)

    override fun getIoExecutor(): ExecutorService = ioThreads

    override fun getComputeExecutor(): ExecutorService = computeThreads

    override fun getMainScheduler(): Scheduler = AndroidSchedulers.mainThread()

    override fun getIoScheduler(): Scheduler = ioPool

    override fun release() {
        ioThreads.shutdown()
        computeThreads.shutdown()
        packetExecutor.shutdown()
    }
}
