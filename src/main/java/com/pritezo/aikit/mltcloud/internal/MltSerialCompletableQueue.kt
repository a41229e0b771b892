package com.pritezo.aikit.mltcloud.internal

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.CompletableObserver
import io.reactivex.rxjava3.disposables.Disposable
import java.util.ArrayDeque

/**
 * Subscribes the submitted Completables one after another, each once the one before it has
 * ended; an error goes to onError and the next one runs. Disposing drops what is queued and
 * disposes the running one; submit then answers false.
 */
internal class MltSerialCompletableQueue(private val onError: (Throwable) -> Unit) : Disposable {

    private val lock = Any()
    private val pending = ArrayDeque<Completable>()
    private var current: Disposable? = null
    private var running = false
    private var disposed = false

    fun submit(completable: Completable): Boolean {
        synchronized(lock) {
            if (disposed) return false
            pending.addLast(completable)
            if (running) return true
            running = true
        }
        runNext()
        return true
    }

    private fun runNext() {
        val next = synchronized(lock) {
            val next = if (disposed) null else pending.pollFirst()
            if (next == null) {
                running = false
                return
            }
            next
        }
        next.subscribe(object : CompletableObserver {
            override fun onSubscribe(d: Disposable) {
                val dispose = synchronized(lock) {
                    current = d
                    disposed
                }
                if (dispose) d.dispose()
            }

            override fun onComplete() = runNext()

            override fun onError(e: Throwable) {
                onError.invoke(e)
                runNext()
            }
        })
    }

    override fun dispose() {
        val running = synchronized(lock) {
            disposed = true
            pending.clear()
            current
        }
        running?.dispose()
    }

    override fun isDisposed(): Boolean = synchronized(lock) { disposed }
}
