/*
 * Adds a timeout to post-processing work and, when it expires, tells the terminal signal that the
 * sentence is over; the TimeoutException still reaches the subscriber.
 */
package com.pritezo.aikit.mltcloud.internal

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Scheduler
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal fun withMltPostProcessingTimeout(
    work: Completable,
    timeoutSeconds: Long,
    scheduler: Scheduler,
    ttsTerminal: MltTtsTerminalSignal
): Completable = work.timeout(timeoutSeconds, TimeUnit.SECONDS, scheduler)
    .doOnError {
        // Other errors do not trigger the terminal signal here.
        if (it is TimeoutException) {
            ttsTerminal.onTimeout()
        }
    }
