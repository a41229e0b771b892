/*
 * Runs at most one ASR session at a time over a backend, keeping every backend call on a single
 * command thread and delivering callbacks in order. start creates a generation-numbered session
 * and queues its start command. write, restartDomestic and stop must pass that generation and are
 * ignored once it no longer matches. Each backend callback reserves a slot on the session's serial
 * queue under the lock, with a rising sequence number, so handlers run in arrival order and are
 * skipped after stop clears the active flag.
 */
package com.pritezo.aikit.mltcloud.internal

import com.daltenix.ctc.base.AsrLanguage
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import timber.log.Timber

internal class MltAsrEngine(
    private val backend: MltAsrBackend = CtMltAsrBackend(),
    private val commandExecutor: Executor = newCommandExecutor(),
    private val parser: (Boolean, String) -> MltAsrEvent? = ::parseAsrEvent,
) {
    private val lock = Any()
    private var activeSession: ActiveSession? = null
    /**
     * Only grows, so a generation held by a stopped session never matches a later one.
     */
    private var nextGeneration = 1L

    fun start(
        isDomestic: Boolean,
        locale: String,
        onEvent: (Long, MltAsrEvent) -> Unit,
        onClose: (Long) -> Unit,
        onError: (Long, Throwable) -> Unit = { _, _ -> },
        onReady: (Long) -> Unit = {},
    ): MltAsrSession = synchronized(lock) {
        // A second start without a matching stop throws IllegalStateException instead of replacing
        // the session.
        check(activeSession == null) { "MltCloud ASR 已有活动会话" }
        // The first start gets 1 and the next gets 2, so backend callbacks captured with 1 are
        // dropped while session 2 is active.
        val generation = nextGeneration++
        val startCommand = if (isDomestic) {
            {
                backend.startDomestic(
                    language = selectDomesticAsrLanguage(locale),
                    onReady = { dispatchReady(generation) },
                    onResult = { raw -> dispatchResult(generation, isDomestic = true, raw = raw) },
                    onClose = { dispatchClose(generation) },
                )
            }
        } else {
            {
                backend.startOverseas(
                    language = MltLanguageMapper.overseasAsrCode(locale),
                    onResult = { raw -> dispatchResult(generation, isDomestic = false, raw = raw) },
                )
            }
        }
        // startCommand is kept on the session so restartDomestic can run the same start again.
        val session = ActiveSession(
            generation = generation,
            isDomestic = isDomestic,
            startCommand = startCommand,
            onEvent = onEvent,
            onClose = onClose,
            onError = onError,
            onReady = onReady,
            callbackQueue = MltSerialActionQueue { throwable ->
                Timber.tag("Mlt#Asr")
                    .w("callback: 串行交付失败 type=%s", throwable.javaClass.simpleName.ifBlank { "Throwable" })
            },
        )
        activeSession = session
        // The start runs later on the command thread, so start returns at once and a backend
        // exception reaches onError rather than the caller.
        enqueueCommandLocked(session, "start", startCommand)
        MltAsrSession(engine = this, generation = generation)
    }

    internal fun restartDomestic(generation: Long): Boolean = synchronized(lock) {
        val session = activeSession?.takeIf { it.generation == generation && it.isDomestic }
            ?: return false
        // Stop, pause and start run as one command, so writes queued afterwards land only after
        // the restart; the sleep blocks the command thread for the pause.
        enqueueCommandLocked(session, "restart") {
            backend.stopDomestic()
            Thread.sleep(RESTART_STOP_SETTLE_MILLIS)
            session.startCommand()
        }
        true
    }

    private fun dispatchReady(generation: Long) {
        val callback = reserveCallback(generation) ?: return
        // The slot is reserved under the lock but filled outside it, so handlers never run while
        // the engine lock is held.
        callback.reservedAction.submit {
            if (callback.session.active) callback.session.onReady(callback.sequence)
        }
    }

    private fun dispatchResult(generation: Long, isDomestic: Boolean, raw: String) {
        val callback = reserveCallback(generation) ?: return
        callback.reservedAction.submit {
            if (!callback.session.active) return@submit
            // An exception from the parser is treated like an unparsable result: it is only logged
            // with the raw length.
            val event = runCatching { parser(isDomestic, raw) }.getOrNull()
            if (event == null) {
                Timber.tag("Mlt#Asr").w("callback: 结果不可解析 len=%d", raw.length)
                return@submit
            }
            // active is checked again because stop can run on another thread while parsing.
            if (callback.session.active) callback.session.onEvent(callback.sequence, event)
        }
    }

    private fun dispatchClose(generation: Long) {
        val callback = reserveCallback(generation) ?: return
        callback.reservedAction.submit {
            if (callback.session.active) callback.session.onClose(callback.sequence)
        }
    }

    private fun dispatchError(generation: Long, throwable: Throwable) {
        val callback = reserveCallback(generation) ?: return
        callback.reservedAction.submit {
            if (callback.session.active) callback.session.onError(callback.sequence, throwable)
        }
    }

    /**
     * Numbering and queue reservation happen in one locked step, so sequence 1, 2, 3 matches queue
     * order; returns null for a stale generation.
     */
    private fun reserveCallback(generation: Long): ReservedCallback? = synchronized(lock) {
        val session = activeSession?.takeIf { it.generation == generation } ?: return null
        session.lastCallbackSequence += 1L
        ReservedCallback(
            sequence = session.lastCallbackSequence,
            session = session,
            reservedAction = session.callbackQueue.reserve(),
        )
    }

    /**
     * Returns the sequence of the last callback reserved so far, for example 3 after three
     * callbacks, and throws once the generation is no longer active.
     */
    internal fun markSourceStopped(generation: Long): Long = synchronized(lock) {
        activeSession?.takeIf { it.generation == generation }?.lastCallbackSequence
            ?: throw IllegalStateException("MltCloud ASR 会话已停止")
    }

    /**
     * Goes through the same callback queue, so the action runs after every callback already
     * reserved and is skipped once the session is inactive.
     */
    internal fun enqueueControl(generation: Long, action: () -> Unit): Boolean {
        val target = synchronized(lock) {
            val session = activeSession?.takeIf { it.generation == generation } ?: return false
            session to session.callbackQueue.reserve()
        }
        target.second.submit {
            if (target.first.active) action()
        }
        return true
    }

    internal fun stop(generation: Long): Unit = synchronized(lock) {
        val session = activeSession?.takeIf { it.generation == generation } ?: return
        // Cleared under the lock before the stop is queued: handlers already queued see active
        // false, and later backend callbacks, including an error from this stop, find no session
        // and are dropped.
        session.active = false
        activeSession = null
        enqueueCommandLocked(session, "stop") {
            if (session.isDomestic) backend.stopDomestic() else backend.stopOverseas()
        }
    }

    internal fun write(
        generation: Long,
        bytes: ByteArray,
        finish: Boolean,
    ): Boolean = synchronized(lock) {
        val session = activeSession?.takeIf { it.generation == generation } ?: return false
        // Copied so the caller can reuse its buffer before the queued write runs; an empty array
        // has nothing to copy.
        val owned = if (bytes.isEmpty()) bytes else bytes.copyOf()
        enqueueCommandLocked(session, if (finish) "finish" else "write") {
            backend.write(session.isDomestic, owned, finish)
        }
        true
    }

    private fun enqueueCommandLocked(
        session: ActiveSession,
        command: String,
        action: () -> Unit,
    ) {
        commandExecutor.execute {
            // A failure is logged by type name only and routed to dispatchError, which drops it if
            // the session has already stopped.
            runCatching(action).onFailure { throwable ->
                Timber.tag("Mlt#Asr").w(
                    "command: %s 失败 type=%s",
                    command,
                    throwable.javaClass.simpleName.ifBlank { "Throwable" },
                )
                dispatchError(session.generation, throwable)
            }
        }
    }

    private class ActiveSession(
        val generation: Long,
        val isDomestic: Boolean,
        val startCommand: () -> Unit,
        val onEvent: (Long, MltAsrEvent) -> Unit,
        val onClose: (Long) -> Unit,
        val onError: (Long, Throwable) -> Unit,
        val onReady: (Long) -> Unit,
        val callbackQueue: MltSerialActionQueue,
    ) {
        /**
         * Changed only under the lock; active is volatile because queue threads read it without
         * the lock.
         */
        var lastCallbackSequence = 0L
        @Volatile
        var active: Boolean = true
    }

    private data class ReservedCallback(
        val sequence: Long,
        val session: ActiveSession,
        val reservedAction: ReservedAction,
    )

    internal companion object {
        /**
         * Created lazily on first use, with the default backend, parser and command executor.
         */
        val shared: MltAsrEngine by lazy { MltAsrEngine() }
    }
}

/**
 * Any locale that is not Chinese falls back to English.
 */
internal fun selectDomesticAsrLanguage(locale: String): AsrLanguage =
    if (MltLanguageMapper.isChinese(locale)) AsrLanguage.ZH else AsrLanguage.EN

internal fun parseAsrEvent(
    domestic: Boolean,
    raw: String,
): MltAsrEvent? =
    if (domestic) {
        MltAsrResultParser.parseDomestic(raw)
    } else {
        MltAsrResultParser.parseOverseas(raw)
    }

/**
 * A single thread runs backend commands in submission order; as a daemon it does not keep the
 * process alive.
 */
internal fun newCommandExecutor(): Executor =
    Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "mltcloud-asr-command").apply { isDaemon = true }
    }

/**
 * Pause in milliseconds between stopping a session and starting it again.
 */
internal const val RESTART_STOP_SETTLE_MILLIS = 150L
