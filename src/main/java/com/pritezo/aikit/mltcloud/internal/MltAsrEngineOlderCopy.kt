/*
 * Implements AiAsrEngine by driving the backend with mutable per-engine state. Every public call
 * and backend callback goes through execute, which serializes them on one command thread, or runs
 * them inline on the caller when runOnCommandExecutor is false. start resets state and opens a
 * domestic or overseas session by locale, sendAudio and stop write to it, and release stops the
 * backend. Callbacks carry the AiAsrCallback they were started with and are ignored once another
 * one is current. In continuous mode, a close that was not requested reopens the session after a
 * short delay.
 */
package com.pritezo.aikit.mltcloud.internal

import android.os.Handler
import android.os.Looper
import com.daltenix.ctc.base.AsrLanguage
import java.util.concurrent.Executor
import java.util.concurrent.Executors

internal class MltAsrEngine(
    private val backend: MltAsrBackend,
    private val runOnCommandExecutor: Boolean = true,
) : AiAsrEngine {
    /**
     * Null when runOnCommandExecutor is false, which makes execute run actions inline.
     */
    private val commandExecutor: Executor? =
        runOnCommandExecutor.takeIf { it }?.let { newCommandExecutor() }
    private var callback: AiAsrCallback? = null
    private var domestic = false
    private var running = false
    private var pending = false
    private var language = ""
    private var continuousMode = false
    private var expectingClose = false
    private var equivalentSpeech: String? = null

    override fun isOnline(): Boolean = true

    override fun start(
        locale: String,
        continuousMode: Boolean,
        callback: AiAsrCallback,
    ) {
        // State is reset on the command thread so it cannot interleave with callbacks still queued
        // from an earlier session.
        execute {
            domestic = MltLanguageMapper.isChinese(locale)
            running = false
            pending = false
            language = locale
            this.continuousMode = continuousMode
            this.callback = callback
            expectingClose = false
            equivalentSpeech = null
            val domesticLanguage = if (domestic) selectDomesticAsrLanguage(locale) else null
            // Only the branch in use gets a language; the domestic path passes an empty overseas
            // code that is never used.
            val overseasLanguage = if (domestic) "" else MltLanguageMapper.vendorLanguage(locale)
            running = true
            if (domestic) {
                requireNotNull(domesticLanguage)
                backend.startDomestic(
                    language = domesticLanguage,
                    onReady = { onReady(callback) },
                    onResult = { result -> onResult(callback, result) },
                    onClose = { onClose(callback) },
                )
            } else {
                backend.startOverseas(
                    language = overseasLanguage,
                    onResult = { result -> onResult(callback, result) },
                )
            }
        }
    }

    override fun sendAudio(
        data: ByteArray,
        length: Int,
    ) {
        // Copies the first length bytes so the caller can reuse data. The write runs in order on
        // the executor and only while a session is running.
        if (data.isNotEmpty()) {
            val chunk = data.copyOf(length)
            execute { if (running) backend.write(domestic, chunk, false) }
        }
    }

    override fun stop() {
        execute {
            expectingClose = true
            running = false
            // Both branches send an empty finishing write; expectingClose makes the close that
            // follows final, even in continuous mode.
            if (domestic) backend.write(true, ByteArray(0), true) else backend.write(false, ByteArray(0), true)
            callback?.onReadyForSpeech()
        }
    }

    override fun release() {
        execute {
            expectingClose = false
            if (running) {
                if (domestic) backend.stopDomestic() else backend.stopOverseas()
            }
            running = false
            pending = false
            callback = null
        }
    }

    private fun onReady(cb: AiAsrCallback) {
        execute {
            // The identity check drops callbacks from a session whose AiAsrCallback was replaced
            // by a new start or cleared by release.
            if (this.callback !== cb) return@execute
            pending = false
            cb.onReadyForSpeech()
        }
    }

    private fun onClose(cb: AiAsrCallback) {
        execute {
            if (this.callback !== cb) return@execute
            running = false
            // The close is final when the engine is not continuous or stop asked for it: the held
            // sentence is flushed with underscores removed (for example "a_b" becomes "ab") before
            // the end notifications.
            if (!continuousMode || expectingClose) {
                expectingClose = false
                pending = false
                equivalentSpeech?.replace("_", "")?.let(cb::onPartialResults)
                equivalentSpeech = null
                cb.onReadyForSpeech()
                cb.onEndOfSpeech()
                return@execute
            }
            // Continuous mode: restart the session after the previous one has settled.
            pending = true
            // The delay is posted on the main looper and then routed back through execute, so
            // startPending runs on the command thread about 150 ms later; pending lets release or
            // a new start cancel it.
            Handler(Looper.getMainLooper()).postDelayed({ execute { startPending(cb) } }, RESTART_STOP_SETTLE_MILLIS)
        }
    }

    private fun onResult(
        cb: AiAsrCallback,
        raw: String,
    ) {
        execute {
            if (callback !== cb) return@execute
            when (val event = parseAsrEvent(domestic, raw)) {
                is MltAsrEvent.Partial -> cb.onPartialResults(event.text)
                is MltAsrEvent.SentenceFinal -> {
                    if (continuousMode) {
                        // In continuous mode the last final sentence is held until the session
                        // closes rather than delivered now.
                        equivalentSpeech = event.text
                    } else {
                        equivalentSpeech = null
                        cb.onPartialResults(event.text)
                        cb.onEndOfSpeech()
                    }
                }

                // Ignored here.
                MltAsrEvent.SessionStopped -> Unit
                MltAsrEvent.NoMatch -> cb.onEndOfSpeech()
                is MltAsrEvent.Failure -> cb.onError(event.code, event.msg)
            }
        }
    }

    private fun startPending(cb: AiAsrCallback) {
        // Does nothing if release or a new start cleared pending or replaced the callback during
        // the delay.
        if (!pending || callback !== cb) return
        pending = false
        running = true
        if (domestic) {
            backend.startDomestic(
                language = selectDomesticAsrLanguage(language),
                onReady = { onReady(cb) },
                onResult = { onResult(cb, it) },
                onClose = { onClose(cb) },
            )
        } else {
            backend.startOverseas(MltLanguageMapper.vendorLanguage(language)) { onResult(cb, it) }
        }
    }

    /**
     * Runs inline when no executor exists, otherwise queues the action on the single command
     * thread.
     */
    private fun execute(action: () -> Unit) {
        val executor = commandExecutor
        if (executor == null) {
            action()
        } else {
            executor.execute(action)
        }
    }
}
