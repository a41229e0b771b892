/*
 * Runs request blocks one at a time in arrival order and caches the last accepted result. enqueue
 * adds a job and calls startNext, which subscribes to the head job's block. When that block
 * succeeds or fails, current is cleared and the next job starts. onConnectionChanged bumps a
 * session id and fails every queued and running job. onConfigChanged bumps a config version, so a
 * job that started under an older version fails instead of caching its result. Shared state is
 * guarded by the instance monitor.
 */
package com.pritezo.wearkit.fitcloud.ability.base

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.disposables.SerialDisposable
import java.util.ArrayDeque

internal class SerialRequestQueue<T> {

    /**
     * One request. sessionId is stamped at enqueue and configVersion at start. done becomes true
     * only after a result or error from the block was handled.
     */
    private class Job2<T>(
        val sessionId: Long,
        val emitter: SingleEmitter<T>,
        val block: () -> Single<T>
    ) {
        val disposable = SerialDisposable()
        var done: Boolean = false
        var configVersion: Long = 0
    }

    private var sessionId: Long = 0
    private var connected: Boolean = false
    private val pending = ArrayDeque<Job2<T>>()
    private var current: Job2<T>? = null

    /**
     * Cleared whenever the device-side outcome is uncertain: a session change, a config change, a
     * job error, or a cancellation before completion.
     */
    @get:Synchronized
    var cachedValue: T? = null
        private set

    private var configVersion: Long = 0

    @Synchronized
    fun onConnectionChanged(connected: Boolean) {
        sessionId++
        this.connected = connected
        cachedValue = null

        // The jobs are snapshotted and the queue emptied before any emitter is failed. tryOnError
        // does nothing for emitters already disposed.
        val oldJobs = pending.toList() + listOfNotNull(current)
        pending.clear()
        current = null

        oldJobs.forEach {
            it.disposable.dispose()
            it.emitter.tryOnError(IllegalStateException("Notification session changed"))
        }
    }

    @Synchronized
    fun onConfigChanged() {
        configVersion++
        cachedValue = null
    }

    fun enqueue(block: () -> Single<T>): Single<T> = Single.create { emitter ->
        synchronized(this) {
            // While disconnected, the job fails at once and is never queued.
            if (!connected) {
                emitter.tryOnError(IllegalStateException("Device disconnected"))
                return@synchronized
            }
            val job = Job2(sessionId, emitter, block)
            pending.add(job)
            // RxJava also calls the cancellable after the emitter terminates, so finishJob runs
            // for completed jobs too. The done flag keeps those jobs from clearing the cache.
            emitter.setCancellable { finishJob(job) }
            startNext()
        }
    }

    private fun finishJob(job: Job2<T>) {
        synchronized(this) {
            if (!job.done && job.sessionId == sessionId) {
                // Cancelled in the middle of the process, so we cannot determine whether the
                // device-side state has already been updated
                cachedValue = null
            }
            pending.remove(job)

            if (current === job) {
                job.disposable.dispose()
                current = null
                startNext()
            }
        }
    }

    @Synchronized
    private fun startNext() {
        if (current != null) return
        val job = pending.poll() ?: return

        // Skips jobs whose subscriber disposed while waiting; the recursion walks past each one.
        if (job.emitter.isDisposed) {
            startNext()
            return
        }

        current = job
        // Stamped at start so a later onConfigChanged can be detected when the result arrives.
        job.configVersion = configVersion
        val disposable = Single.defer(job.block)
            .subscribe(
                { result ->
                    synchronized(this) {
                        // Results are dropped if they come from an old session, from a job no
                        // longer current, or for an emitter that was disposed.
                        if (job.sessionId != sessionId || current !== job || job.emitter.isDisposed) {
                            return@subscribe
                        }

                        val jobConfigVersion = job.configVersion
                        val configChanged = jobConfigVersion != configVersion

                        // For example, a job starts at version 3, onConfigChanged moves it to 4,
                        // and then the result arrives. Nothing is cached, and the caller gets an
                        // error.
                        if (!configChanged) {
                            cachedValue = result
                        }
                        job.done = true
                        current = null

                        if (configChanged) {
                            job.emitter.tryOnError(IllegalStateException("Device notification config changed during operation"))
                        } else {
                            job.emitter.onSuccess(result)
                        }
                        startNext()
                    }
                },
                { error ->
                    synchronized(this) {
                        if (job.sessionId != sessionId || current !== job) {
                            return@subscribe
                        }

                        cachedValue = null
                        job.done = true
                        current = null
                        job.emitter.tryOnError(error)
                        startNext()
                    }
                })
        // Kept so finishJob or a session change can dispose the running block.
        job.disposable.set(disposable)
    }
}
