/*
 * Runs a cloud speech-recognition session alongside a local recording. Every public call and every
 * engine callback goes through submit into an action queue, which is built with degrade as its
 * Throwable handler. start opens a session when online, networkChanged suspends or reopens it,
 * write forwards frames, and finish sends an empty final frame and then completes after a tail
 * wait. Each open, suspension or close bumps generation, so callbacks captured under an older id
 * are dropped. onComplete fires at most once, because complete returns early once close has set
 * closed.
 */
package com.pritezo.aikit.mltcloud.internal

import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber
import java.util.concurrent.TimeUnit


internal class MltRecordingAsrController(
    private val engine: MltAsrEngine,
    private val isDomestic: Boolean,
    private val locale: String,
    private val onEvent: (Long, MltAsrEvent) -> Unit,
    private val onInterrupted: () -> Unit,
    private val onComplete: () -> Unit,
    private val scheduler: Scheduler = Schedulers.computation()
) {
    private val actions = MltSerialActionQueue(::degrade)
    private var started = false
    private var finished = false
    private var closed = false
    private var interrupted = false
    private var online = true
    // Bumped whenever the session changes so callbacks from older sessions are ignored.
    private var generation = 0L
    private var session: MltAsrSession? = null
    private var watchdog: Disposable? = null
    private var tail: Disposable? = null
    private var sequence = 0L

    fun start() = submit {
        if (started || closed) return@submit
        started = true
        if (online) open()
    }

    fun networkChanged(available: Boolean) = submit {
        online = available
        if (!started || closed || finished) return@submit
        if (!available) suspendRecognition() else if (session == null) open()
    }

    fun write(bytes: ByteArray) {
        // The frame is copied before queuing because the queued action may run after the caller
        // has reused its buffer.
        val frame = bytes.copyOf()
        submit { if (!closed && !finished) session?.write(frame, false) }
    }

    fun finish(tailTimeoutSeconds: Long = 3) = submit {
        if (closed || finished) return@submit
        finished = true
        watchdog?.dispose()
        // With no live session, because it is offline or degraded, nothing is pending, so
        // completion happens at once.
        val active = session ?: return@submit complete()
        active.write(ByteArray(0), true)
        // The timed completion is queued like every other step. close disposes this timer if
        // completion happens earlier through degrade.
        tail = scheduler.scheduleDirect({ submit { complete() } }, tailTimeoutSeconds, TimeUnit.SECONDS)
    }

    fun stop() = submit { close() }

    private fun open() {
        // Each callback compares its captured id with generation. For example, after a suspension
        // bumps generation from 1 to 2, events tagged 1 are ignored.
        val id = ++generation
        session = engine.start(isDomestic, locale, { _, event ->
            submit {
                if (closed || id != generation) return@submit
                if (event is MltAsrEvent.Failure) {
                    // Failures are never forwarded; only some of them end cloud recognition.
                    if (!isOverseasAsrSessionEnd(event.msg) && (!isDomestic || event.msg == "ASR_SDK_ConnectionFailure")) degrade(IllegalStateException(event.msg))
                    return@submit
                }
                // sequence is never reset, so event numbers keep rising across reopened sessions.
                onEvent(++sequence, event)
            }
        }, {}, { _, error -> submit { if (id == generation) degrade(error) } }, { _ -> submit { if (id == generation) watchdog?.dispose() } })
        interrupted = false
        if (isDomestic) awaitReady(id, retried = false)
    }

    private fun awaitReady(id: Long, retried: Boolean) {
        // If the watchdog is not disposed within 3 seconds, one restartDomestic attempt is made. A
        // true result starts a second 3-second wait, and a false result or a second timeout
        // degrades.
        watchdog = scheduler.scheduleDirect({
            submit {
                if (closed || finished || id != generation) return@submit
                if (!retried && session?.restartDomestic() == true) awaitReady(id, retried = true)
                else degrade(IllegalStateException("ASR ready timeout"))
            }
        }, 3, TimeUnit.SECONDS)
    }

    private fun suspendRecognition() {
        generation += 1
        watchdog?.dispose()
        session?.stop()
        session = null
        // interrupted is only reset by open, so onInterrupted fires once per stretch of lost
        // recognition rather than once per failure.
        if (!interrupted) {
            interrupted = true
            onInterrupted()
        }
    }

    private fun complete() {
        if (closed) return
        close()
        onComplete()
    }

    private fun degrade(error: Throwable) {
        if (closed) return
        Timber.tag(TAG).w("stream: 云端识音失败，继续本地录音 type=%s", error.javaClass.simpleName)
        suspendRecognition()
        // Once finish has run, no session remains to deliver the tail, so completion happens here.
        if (finished) complete()
    }

    private fun close() {
        // closed is set first so that queued callbacks and later complete calls return early.
        closed = true
        generation += 1
        watchdog?.dispose()
        tail?.dispose()
        session?.stop()
        session = null
    }

    private fun submit(action: () -> Unit) {
        actions.reserve().submit(action)
    }
}
