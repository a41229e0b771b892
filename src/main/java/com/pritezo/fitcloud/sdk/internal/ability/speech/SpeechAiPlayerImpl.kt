/*
 * Feeds PCM audio to an OpusWriter for playback on the watch, and runs every writer call on one
 * dedicated thread so that starts, writes and cancels reach the writer in the order they were
 * queued. start opens at most one session at a time. write hands each aligned buffer to that
 * thread and blocks the caller until it has been written. stop, or a failed write, cancels the
 * session. Session state is read and changed under lock, and release stops any open session and
 * shuts the thread down.
 */
package com.pritezo.fitcloud.sdk.internal.ability.speech

import com.pritezo.fitcloud.sdk.apis.ability.speech.FcSpeechAiAbility
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.model.speech.FcSpeechSession
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import timber.log.Timber
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

internal class SpeechAiPlayerImpl(
    private val connector: FcConnectorImpl,
) : FcSpeechAiAbility.Player {

    /**
     * Guards currentSession and released, and the stopping and finalWritten flags wherever write,
     * start and stopSession check them.
     */
    private val lock = Any()
    /**
     * With a single worker thread, a write queued after start runs only after writer.start() has
     * returned or failed.
     */
    private val executor = Executors.newSingleThreadExecutor(::newThread)
    private var currentSession: PlayerSession? = null
    private var released = false

    /**
     * Holds one playback run. An error recorded on the worker thread is rethrown by every later
     * queued write, so after a failure no more PCM reaches the writer.
     */
    private class PlayerSession(
        val sampleRate: Int,
        val channels: Int,
        val writer: OpusWriter,
    ) {
        @Volatile
        var error: Throwable? = null

        /**
         * Set once a write with isFinal is accepted, after which every further write throws. It is
         * only touched under lock.
         */
        var finalWritten = false

        /**
         * Set under lock, but startWriter reads it on the worker thread without the lock.
         */
        @Volatile
        var stopping = false
    }

    override fun isSupport(scene: FcSpeechSession.Scene): Boolean {
        return connector.featureConfig.deviceInfo.isSupportFeature(FcDeviceInfo.Feature.PLAY_OPUS)
    }

    override fun start(sampleRate: Int, channels: Int) {
        // The helper is shared and is configured on every call, before the released and format
        // checks below.
        OpusWriter.FRAME_HELPER.configure(sampleRate, channels)
        synchronized(lock) {
            check(!released) { "Player released" }
            val session = currentSession
            // A repeated start with the same rate and channel count does nothing, while a
            // different format throws IllegalStateException.
            if (session == null) {
                val newSession = PlayerSession(
                    sampleRate = sampleRate,
                    channels = channels,
                    writer = OpusWriter(connector, sampleRate, channels),
                )
                currentSession = newSession
                // The writer starts asynchronously. A failure is only recorded in session.error
                // and surfaces on the next write.
                executor.execute { startWriter(newSession) }
            } else {
                check(
                    session.sampleRate == sampleRate && session.channels == channels,
                ) { "Player already started with ${session.sampleRate} Hz / ${session.channels} channels" }
            }
        }
    }

    override fun stop() {
        val session = synchronized(lock) { currentSession } ?: return
        stopSession(session)
    }

    /**
     * The stopping flag makes repeat calls return at once. aborted is set immediately, while
     * cancel is queued behind any writes already waiting on the worker thread.
     */
    private fun stopSession(session: PlayerSession) {
        synchronized(lock) {
            if (session.stopping) return
            session.stopping = true
            session.writer.aborted.set(true)
            // The identity check keeps a late stop of an older session from clearing a session
            // opened afterwards.
            if (currentSession === session) {
                currentSession = null
            }
            executor.execute { stopWriter(session) }
        }
    }

    override fun write(pcm: ByteArray, isFinal: Boolean) {
        val future: Future<*>
        val session: PlayerSession
        synchronized(lock) {
            check(!released) { "Player released" }
            val activeSession = checkNotNull(currentSession) { "Player not started" }
            session = activeSession
            check(!activeSession.stopping) { "Player stopping" }
            check(!activeSession.finalWritten) { "Final PCM already written" }
            // A non-final unaligned buffer is dropped with a warning. A final unaligned one is
            // replaced by an empty array, so the final flag still reaches the writer.
            val aligned = OpusWriter.FRAME_HELPER.isAligned(pcm.size, activeSession.channels)
            if (!aligned) {
                Timber.tag(TAG).w(
                    "Ignore unaligned PCM: byteCount=%d channels=%d",
                    pcm.size, activeSession.channels,
                )
                if (!isFinal) return
            }
            if (isFinal) {
                activeSession.finalWritten = true
            }
            // The copy is taken under lock, so the queued task does not see later changes the
            // caller makes to pcm.
            val copied = if (aligned) pcm.copyOf(pcm.size) else ByteArray(0)
            future = executor.submit {
                // An earlier start or write failure fails this task before the writer is touched.
                activeSession.error?.let { throw it }
                try {
                    activeSession.writer.writePcm(copied, isFinal)
                } catch (e: Throwable) {
                    activeSession.error = e
                    activeSession.writer.aborted.set(true)
                    throw e
                }
            }
        }
        // The wait happens outside the lock, so stop, release and other calls are not blocked
        // while audio is written.
        try {
            awaitWrite(future)
        } catch (e: Throwable) {
            // Any failure, including interruption, ends the session, so later writes throw "Player
            // not started" until start is called again.
            stopSession(session)
            throw e
        }
    }

    /**
     * Later calls return at once, and start and write then throw "Player released".
     */
    fun release() {
        synchronized(lock) {
            if (released) return
            released = true
            currentSession?.let { session ->
                session.stopping = true
                session.writer.aborted.set(true)
                // The cancel is queued before shutdown, and shutdown still runs tasks that are
                // already queued.
                executor.execute { abortWriter(session) }
            }
            currentSession = null
            executor.shutdown()
        }
        try {
            // Waits up to 6 seconds for queued tasks to finish, then interrupts them with
            // shutdownNow.
            if (!executor.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                executor.shutdownNow()
            }
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            executor.shutdownNow()
        }
    }

    /**
     * Unwraps ExecutionException, so the caller sees the writer's own RuntimeException or Error.
     * Other causes, and interruption (after the interrupt flag is restored), become
     * IllegalStateException.
     */
    private fun awaitWrite(future: Future<*>) {
        try {
            future.get()
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            throw IllegalStateException("Player write interrupted", e)
        } catch (e: ExecutionException) {
            val cause = e.cause ?: e
            when (cause) {
                is RuntimeException -> throw cause
                is Error -> throw cause
                else -> throw IllegalStateException("Player write failed", cause)
            }
        }
    }

    companion object {
        private const val TAG = "SpeechAiPlayer"
        private const val SHUTDOWN_TIMEOUT_SECONDS = 6L
        private fun newThread(runnable: Runnable) = Thread(runnable, "FcSpeechAiPlayer")

        /**
         * Skips the start if the session was stopped before this task ran.
         */
        private fun startWriter(session: PlayerSession) {
            if (session.stopping) return
            try {
                session.writer.start()
            } catch (e: Throwable) {
                session.error = e
                Timber.tag(TAG).w(e, "Player start failed")
            }
        }

        /**
         * stopWriter and abortWriter both call cancel and differ only in their log message.
         * Failures are logged, never thrown.
         */
        private fun stopWriter(session: PlayerSession) {
            try {
                session.writer.cancel()
            } catch (e: Throwable) {
                Timber.tag(TAG).w(e, "Player stop failed")
            }
        }

        private fun abortWriter(session: PlayerSession) {
            try {
                session.writer.cancel()
            } catch (e: Throwable) {
                Timber.tag(TAG).w(e, "Player abort failed")
            }
        }
    }
}
