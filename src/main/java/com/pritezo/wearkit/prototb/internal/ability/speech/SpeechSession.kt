/*
 * Runs one audio capture session that streams byte buffers from a phone microphone, an Opus reader
 * on the device command channel, or an SCO reader, to a single subscriber. For some sessions it
 * also sends the device open and close scene commands. A timer started at construction releases
 * the session unless audio() is subscribed first. Subscribing claims the start, sets the format,
 * starts the reader and opens the device stream. Every way the session can end goes through
 * finish, which runs at most once. The atomic flags share state across threads, and the lock keeps
 * the reader and pause state consistent.
 */
package com.pritezo.wearkit.prototb.internal.ability.speech

import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.pritezo.wearkit.apis.model.speech.WKSpeechSession
import com.pritezo.wearkit.base.utils.speech.PhoneMicReader
import com.pritezo.wearkit.base.utils.speech.ScoReader
import com.pritezo.wearkit.base.utils.speech.SpeechReader
import com.pritezo.wearkit.prototb.internal.PbConnector
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

/**
 * clearActive receives this session once, when finish first runs.
 */
internal class SpeechSession(
    private val connector: PbConnector,
    override val origin: WKSpeechSession.Origin,
    override val scene: WKSpeechSession.Scene,
    override val source: WKSpeechSession.Source,
    private val clearActive: (SpeechSession) -> Unit,
) : WKSpeechSession {

    companion object {
        private const val LOG_TAG = "Pb#SpeechSession"

        private class ReleaseTimeouts {
            /**
             * An APP-origin session waits 3000 ms for a subscriber, and a DEVICE-origin session
             * waits 5000 ms, before the timer releases it.
             */
            fun timeoutMs(origin: WKSpeechSession.Origin): Long = when (origin) {
                WKSpeechSession.Origin.APP -> APP_TIMEOUT_MS
                WKSpeechSession.Origin.DEVICE -> DEVICE_TIMEOUT_MS
            }
        }

        private val TIMEOUT_POLICY = ReleaseTimeouts()

        private const val APP_TIMEOUT_MS = 3_000L
        private const val DEVICE_TIMEOUT_MS = 5_000L
    }

    override val format: WKSpeechSession.Format?
        get() = _format

    override val isActive: Boolean
        get() = !released.get()

    // Whether the device must, may or never be sent the open/close stream commands
    private val cmdMode: CmdMode = when {
        // The cases are checked in order. PHONE_MIC is NEVER for any origin, and DEVICE origin is
        // MUST for both device sources. Only APP origin with DEVICE_SCO reaches TRY. For example,
        // APP plus DEVICE_SCO gives TRY, so a failed open command is logged while SCO audio keeps
        // flowing.
        source == WKSpeechSession.Source.PHONE_MIC -> CmdMode.NEVER
        origin == WKSpeechSession.Origin.DEVICE -> CmdMode.MUST
        source != WKSpeechSession.Source.DEVICE_SCO -> CmdMode.MUST
        else -> CmdMode.TRY
    }
    /**
     * Claimed once, by either subscribeAudio or the timeout callback. Whichever compareAndSet wins
     * shuts out the other.
     */
    private val started = AtomicBoolean(false)
    private val released = AtomicBoolean(false)
    /**
     * cmdRequested and streamError both feed isCmdModeActive, which decides whether finish sends a
     * close command.
     */
    private val cmdRequested = AtomicBoolean(false)
    private val streamError = AtomicBoolean(false)

    /**
     * Serialized, so reader emissions and the terminal event from finish can come from different
     * threads without overlapping.
     */
    private val audioSubject = PublishSubject.create<ByteArray>().toSerialized()

    private val paused = AtomicBoolean(false)

    /**
     * Guards reader together with paused, so setPaused, attachReader and finish never see one
     * updated without the other.
     */
    private val lock = Any()
    @Volatile
    private var reader: SpeechReader? = null
    @Volatile
    private var readDisposable: Disposable? = null
    @Volatile
    private var openDisposable: Disposable? = null
    @Volatile
    private var _format: WKSpeechSession.Format? = null

    // Releases the session if audio() is not subscribed before the timeout
    private val timeoutDisposable: Disposable = Completable.timer(
        TIMEOUT_POLICY.timeoutMs(origin),
        TimeUnit.MILLISECONDS,
        Schedulers.computation()
    ).subscribe {
        // Setting started here also makes a later audio() fail, because finish will have set
        // released.
        if (started.compareAndSet(false, true)) {
            Timber.tag(LOG_TAG).w("audio() not subscribed in time. origin=$origin")
            release(WKSpeechSession.Reason.UNKNOWN)
        }
    }

    override fun audio(): Observable<ByteArray> {
        return Observable.defer(::subscribeAudio)
    }

    override fun release(reason: WKSpeechSession.Reason) {
        finish(reason, null)
    }

    private fun subscribeAudio(): ObservableSource<ByteArray> {
        // After a lost compareAndSet, released is checked again to tell a timer release apart from
        // a second subscription. Both cases use code 254.
        if (released.get()) throw WKSpeechSession.Exception(254, "Session already released")
        if (!started.compareAndSet(false, true)) {
            throw if (released.get()) {
                WKSpeechSession.Exception(254, "Session already released")
            } else {
                WKSpeechSession.Exception(254, "Session already started")
            }
        }
        // Stops the timer so it cannot release a session that is now streaming.
        timeoutDisposable.dispose()

        // The DEVICE_CMD format arrives later, through the OpusReader callback.
        if (source == WKSpeechSession.Source.PHONE_MIC || source == WKSpeechSession.Source.DEVICE_SCO) {
            setFormat(WKSpeechSession.Format.PCM)
        }

        startReader()

        // hide stops callers from reaching the subject. Disposing downstream ends the session with
        // Reason.NONE, which can send a close command.
        return audioSubject
            .hide()
            .doOnDispose {
                finish(WKSpeechSession.Reason.NONE, null)
            }
    }

    private fun startReader() {
        // These values are passed unchanged to requestSceneState. PHONE_MIC needs none because its
        // mode is NEVER.
        val openState = when (source) {
            WKSpeechSession.Source.PHONE_MIC -> null
            WKSpeechSession.Source.DEVICE_CMD -> 2
            WKSpeechSession.Source.DEVICE_SCO -> 1
        }
        // Set before opening, so a finish during or after the open request still sees that a
        // command was requested.
        if (cmdMode != CmdMode.NEVER) cmdRequested.set(true)

        val activeReader = when (source) {
            WKSpeechSession.Source.PHONE_MIC -> PhoneMicReader(connector.application)
            WKSpeechSession.Source.DEVICE_CMD -> OpusReader(connector) {
                setFormat(WKSpeechSession.Format.OPUS(it))
            }
            WKSpeechSession.Source.DEVICE_SCO -> ScoReader(connector.application)
        }
        attachReader(activeReader)
        // Completion and error from the reader both end the session. Errors are first mapped to a
        // session exception.
        val disposable = activeReader.read()
            .subscribe(
                { buf -> emitAudio(buf) },
                { error ->
                    Timber.tag(LOG_TAG).w(error, "audio stream error")
                    finish(WKSpeechSession.Reason.NONE, toSessionException(error))
                },
                {
                    Timber.tag(LOG_TAG).i("audio stream completed unexpectedly")
                    finish(WKSpeechSession.Reason.NONE, null)
                }
            )
        readDisposable = disposable
        // If finish ran before readDisposable was assigned, it could not dispose this
        // subscription, so it is disposed here.
        if (released.get()) disposable.dispose()
        openStream(openState)
    }

    private fun openStream(openState: Int?) {
        if (cmdMode == CmdMode.NEVER || released.get()) return
        requireNotNull(openState) { "Open state required when executeCmdMode=$cmdMode" }
        openDisposable = SpeechAbilityImpl.requestSceneState(connector, scene, openState)
            .subscribe(
                {},
                { error ->
                    Timber.tag(LOG_TAG).w(error, "open stream error mode=$cmdMode")
                    // streamError makes isCmdModeActive false, so finish sends no close command
                    // after a failed open.
                    if (error is SpeechSessionException) {
                        streamError.set(true)
                    }
                    if (cmdMode == CmdMode.MUST) {
                        finish(WKSpeechSession.Reason.NONE, toSessionException(error))
                    }
                }
            )
    }

    private fun setFormat(format: WKSpeechSession.Format) {
        _format = format
    }


    val durationMs: Long
        get() = if (released.get()) 0 else reader?.durationMs() ?: 0

    val isRecordScene
        get() = scene == WKSpeechSession.Scene.RECORD || scene == WKSpeechSession.Scene.CALL_RECORD

    private val isCmdModeActive: Boolean
        get() = cmdMode != CmdMode.NEVER && (cmdRequested.get() || origin == WKSpeechSession.Origin.DEVICE) && !streamError.get()

    /**
     * Pauses or resumes the reader. Returns false if the session is released or already in that state.
     */
    fun setPaused(pause: Boolean): Boolean {
        synchronized(lock) {
            if (released.get()) return false
            // getAndSet returns the previous value, so an unchanged state returns false without
            // touching the reader.
            if (paused.getAndSet(pause) == pause) return false
            if (pause) {
                reader?.pause()
            } else {
                reader?.resume()
            }
            return true
        }
    }

    val isPaused
        get() = !released.get() && paused.get()

    fun attachReader(reader: SpeechReader) {
        synchronized(lock) {
            // Refuses to attach after finish has cleared the reader.
            if (released.get()) return
            this.reader = reader
            // Applies a pause that was requested before this reader existed.
            if (paused.get()) reader.pause()
        }
    }

    private fun emitAudio(buffer: ByteArray) {
        // Buffers that arrive while paused are dropped, not queued.
        if (!paused.get() && !released.get()) {
            audioSubject.onNext(buffer)
        }
    }

    fun onDeviceClosed(error: Int) {
        // A null reason means finish sends no close command back to the device that closed the
        // stream.
        if (error == 0) {
            finish(null, null)
        } else {
            finish(null, WKSpeechSession.Exception(error, "Closed by device"))
        }
    }

    internal fun finish(reason: WKSpeechSession.Reason?, error: WKSpeechSession.Exception?) {
        // Only the first caller passes this check, so cleanup and the terminal event happen once.
        if (!released.compareAndSet(false, true)) return
        timeoutDisposable.dispose()
        readDisposable?.dispose()
        readDisposable = null
        openDisposable?.dispose()
        openDisposable = null
        synchronized(lock) {
            reader = null
            paused.set(false)
        }
        // Runs before the subject terminates, so a subscriber reacting to completion sees this
        // session already cleared.
        clearActive(this)

        if (reason != null && isCmdModeActive) {
            SpeechAbilityImpl.sendSceneReject(connector, scene, reason).subscribe(
                {},
                { error ->
                    Timber.tag(LOG_TAG).w(error, "close stream error mode=$cmdMode")
                }
            )
        }

        if (error != null) {
            audioSubject.onError(error)
        } else {
            audioSubject.onComplete()
        }
    }

    /**
     * SpeechSessionException is unwrapped. A BLE disconnect maps to 253, and timeouts and all
     * other errors map to 255.
     */
    private fun toSessionException(error: Throwable): WKSpeechSession.Exception {
        return when (error) {
            is SpeechSessionException -> error.error
            is WKSpeechSession.Exception -> error
            is BleDisconnectedException -> WKSpeechSession.Exception(253, error.message)
            is TimeoutException -> WKSpeechSession.Exception(
                255,
                error.message ?: "Audio stream timeout"
            )

            else -> WKSpeechSession.Exception(255, error.message)
        }
    }

    private enum class CmdMode {
        NEVER,
        TRY,
        MUST,
    }
}
