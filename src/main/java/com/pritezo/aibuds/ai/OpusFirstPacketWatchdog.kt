/*
 * Calls onTimeout at most once, after timeoutSeconds on the given scheduler, if hasReceivedPacket
 * still reports false by then. Disposing the returned Disposable before the timer elapses cancels
 * the check.
 */
package com.pritezo.aibuds.ai

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.Disposable

import java.util.concurrent.TimeUnit

class OpusFirstPacketWatchdog(
    private val timeoutSeconds: Long,
    private val scheduler: Scheduler,
    private val hasReceivedPacket: () -> Boolean,
    private val onTimeout: () -> Unit,
) {
    fun start(): Disposable {
        return Completable.timer(timeoutSeconds, TimeUnit.SECONDS, scheduler)
            .subscribe {
                if (!hasReceivedPacket()) {
                    scheduler.scheduleDirect { onTimeout() }
                }
            }
    }
}
