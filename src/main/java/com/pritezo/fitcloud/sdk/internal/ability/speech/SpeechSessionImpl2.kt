/*
 * Runs one speech audio session from creation to release. Subscribing to audio() starts a reader
 * chosen by source. It first opens the device stream through the controller when the resolved
 * command mode asks for it, then forwards chunks to a serialized subject unless the session is
 * paused or released. A timer releases the session if audio() is not subscribed within 3 s for app
 * origin or 5 s for device origin. Disposal, stream error or completion, device close, timeout and
 * explicit release all funnel into close. Close runs once, clears the active slot, may tell the
 * controller, and ends the subject.
 */
package com.pritezo.fitcloud.sdk.internal.ability.speech

import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.model.speech.FcSpeechSession
import com.pritezo.wearkit.base.utils.speech.PhoneMicReader
import com.pritezo.wearkit.base.utils.speech.ScoReader
import com.pritezo.wearkit.base.utils.speech.SpeechReader
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

/**
 * 语音流会话的默认实现：
 * - 管理停读幂等、超时自动释放与资源清理
 */
internal class SpeechSessionImpl2(
    private val connector: FcConnectorImpl,
    override val origin: FcSpeechSession.Origin,
    override val scene: FcSpeechSession.Scene,
    override val source: FcSpeechSession.Source,
    private val controller: SpeechController?,
    private val clearActive: (SpeechSessionImpl2) -> Unit
) : FcSpeechSession {

    /**
     * Stays null until audio() is subscribed; it then becomes PCM for phone mic and SCO, and
     * OPUS(80) for device command audio.
     */
    @Volatile
    override var format: FcSpeechSession.Format? = null

    /**
     * Fixed at construction; for example, APP origin with DEVICE_SCO gives TRY, so a failed open
     * is ignored.
     */
    private val cmdMode = CmdModeResolver.resolve(origin, source)
    /**
     * Both audio() and the timeout claim this with compareAndSet, so only one of them wins.
     */
    private val started = AtomicBoolean(false)
    private val released = AtomicBoolean(false)
    /**
     * openRequested records that an open was attempted, and openFailed that it failed with a
     * session exception; needsClose combines them to decide whether the device needs a close.
     */
    private val openRequested = AtomicBoolean(false)
    private val openFailed = AtomicBoolean(false)
    /**
     * toSerialized orders calls coming from the read subscription and from close, so they never
     * overlap on the subject.
     */
    private val audioSubject: Subject<ByteArray> = PublishSubject.create<ByteArray>().toSerialized()
    private val paused = AtomicBoolean(false)
    /**
     * Guards reader and paused together, so the pause state and the attached reader stay in step.
     */
    private val lock = Any()

    @Volatile
    private var reader: SpeechReader? = null

    @Volatile
    private var readDisposable: Disposable? = null

    /**
     * Counts from construction; createAudioSource and close dispose it, so it only acts on a
     * session that was never subscribed.
     */
    private val autoReleaseTimer = Completable.timer(
        autoReleaseTimeout(origin),
        TimeUnit.MILLISECONDS,
        Schedulers.computation()
    ).subscribe(::onAutoReleaseTimeout)

    override fun audio(): Observable<ByteArray> {
        // defer postpones the reader and device open until subscription; a second subscription
        // errors with code 254.
        return Observable.defer { createAudioSource() }
    }

    val isRecordScene: Boolean
        get() = scene == FcSpeechSession.Scene.RECORD || scene == FcSpeechSession.Scene.CALL_RECORD

    override val isActive: Boolean
        get() = !released.get()

    override fun release(reason: FcSpeechSession.Reason) {
        close(reason, null)
    }

    val isPaused: Boolean
        get() = !released.get() && paused.get()

    /**
     * Chunks that arrive while paused or after release are dropped, not buffered.
     */
    private fun emit(data: ByteArray) {
        if (!paused.get() && !released.get()) {
            audioSubject.onNext(data)
        }
    }

    val durationMs: Long
        get() {
            if (released.get()) return 0L
            return reader?.durationMs() ?: 0L
        }

    /**
     * Returns true only when the state really changes; pausing an already paused session returns
     * false and leaves the reader alone.
     */
    fun setPaused(paused: Boolean): Boolean {
        synchronized(lock) {
            if (released.get()) return false
            val old = this.paused.getAndSet(paused)
            if (old == paused) return false
            if (paused) {
                this.reader?.pause()
            } else {
                this.reader?.resume()
            }
            return true
        }
    }

    /**
     * A pause set before the reader existed is applied to the new reader at once.
     */
    fun attachReader(reader: SpeechReader) {
        synchronized(lock) {
            if (released.get()) return
            this.reader = reader
            if (paused.get()) reader.pause()
        }
    }

    /**
     * Zero ends the stream normally, and any other code becomes the subject's error; the null
     * reason means no close is sent back through the controller.
     */
    fun closeByDevice(code: Int) {
        if (code == 0) {
            close(reason = null, error = null)
        } else {
            close(reason = null, error = FcSpeechSession.Exception(code, "Closed by device"))
        }
    }

    private fun createAudioSource(): Observable<ByteArray> {
        // Format is assigned before the released check, so it is set even when the subscription
        // then fails.
        format = when (source) {
            FcSpeechSession.Source.PHONE_MIC,
            FcSpeechSession.Source.DEVICE_SCO -> FcSpeechSession.Format.PCM
            FcSpeechSession.Source.DEVICE_CMD -> FcSpeechSession.Format.OPUS(80)
        }
        if (released.get()) {
            throw FcSpeechSession.Exception(254, "Session already released")
        }
        // The timeout path also sets started, so the message is chosen by checking released again.
        if (!started.compareAndSet(false, true)) {
            val message = if (released.get()) "Session already released" else "Session already started"
            throw FcSpeechSession.Exception(254, message)
        }
        autoReleaseTimer.dispose()
        startReading()
        // hide keeps subscribers from reaching the subject itself; disposing downstream closes the
        // whole session with reason NONE.
        return audioSubject.hide().doOnDispose(::onDisposed)
    }

    private fun startReading() {
        val speechReader = when (source) {
            FcSpeechSession.Source.PHONE_MIC -> PhoneMicReader(connector.application)
            FcSpeechSession.Source.DEVICE_SCO -> ScoReader(connector.application)
            FcSpeechSession.Source.DEVICE_CMD -> OpusReader(connector)
        }
        attachReader(speechReader)
        // TRY swallows open errors, while MUST lets them fail the stream, which closes the session
        // with the mapped error.
        val openCompletable = when (cmdMode) {
            ExecuteCmdMode.NEVER -> Completable.complete()
            ExecuteCmdMode.TRY -> if (controller == null) {
                Timber.tag(TAG).i("skip open stream: controller is null mode=$cmdMode")
                Completable.complete()
            } else {
                openWithController(controller).onErrorComplete()
            }

            ExecuteCmdMode.MUST -> openWithController(requireController())
        }
        // Reading begins only after the open completes; chunks go to emit, and both error and
        // completion end in close.
        readDisposable = openCompletable
            .andThen(speechReader.read())
            .subscribe(
                ::emit,
                { throwable ->
                    Timber.tag(TAG).w(throwable, "audio stream error")
                    close(reason = FcSpeechSession.Reason.NONE, error = throwable.toFcSpeechException())
                },
                ::onStreamCompleted
            )
    }

    private fun openWithController(controller: SpeechController): Completable {
        // Set before subscription, so needsClose asks for a close even while the open is still in
        // flight.
        openRequested.set(true)
        return controller.open(scene, source).doOnError {
            Timber.tag(TAG).w(it, "open stream error mode=$cmdMode")
            // Only session exceptions mark the open as failed; any other error still leaves a
            // close to be sent.
            if (it is FcSpeechSession.Exception) {
                openFailed.set(true)
            }
        }
    }

    private fun close(reason: FcSpeechSession.Reason?, error: FcSpeechSession.Exception?) {
        // Only the first caller tears down; later calls return at once.
        if (!released.compareAndSet(false, true)) {
            return
        }
        autoReleaseTimer.dispose()
        readDisposable?.dispose()
        readDisposable = null
        synchronized(lock) {
            reader = null
            paused.set(false)
        }
        // The owner drops this as its active session before any controller call is made.
        clearActive(this)

        // A null reason, as from closeByDevice, skips the controller close; with TRY and no
        // controller, nothing is sent either.
        if (reason != null && needsClose()) {
            val controller = when (cmdMode) {
                ExecuteCmdMode.NEVER -> null
                ExecuteCmdMode.TRY -> this.controller
                ExecuteCmdMode.MUST -> requireController()
            }
            controller?.close(scene, reason)
                ?.subscribe({}) { throwable ->
                    Timber.tag(TAG).w(throwable, "close stream error mode=$cmdMode")
                }
        }

        if (error != null) {
            audioSubject.onError(error)
        } else {
            audioSubject.onComplete()
        }
    }

    /**
     * For example, a BLE disconnect maps to code 253, and a timeout maps to 255 with a default
     * message.
     */
    private fun Throwable.toFcSpeechException(): FcSpeechSession.Exception {
        return when (this) {
            is FcSpeechSession.Exception -> this
            is BleDisconnectedException -> FcSpeechSession.Exception(253, message)
            is TimeoutException -> FcSpeechSession.Exception(255, message ?: "Audio stream timeout")
            else -> FcSpeechSession.Exception(255, message)
        }
    }

    private fun requireController(): SpeechController {
        return controller ?: throw IllegalArgumentException("SpeechController required when executeCmdMode=$cmdMode")
    }

    /**
     * For example, a DEVICE-origin session that times out unsubscribed has MUST, no open requested
     * and no failed open, so a close with UNKNOWN is sent.
     */
    private fun needsClose(): Boolean {
        if (cmdMode == ExecuteCmdMode.NEVER) return false
        return (openRequested.get() || origin == FcSpeechSession.Origin.DEVICE) && !openFailed.get()
    }

    private fun onDisposed() {
        close(reason = FcSpeechSession.Reason.NONE, error = null)
    }

    private fun onAutoReleaseTimeout() {
        // Does nothing if audio() already claimed started.
        if (started.compareAndSet(false, true)) {
            Timber.tag(TAG).w("audio() not subscribed in time. origin=$origin")
            close(reason = FcSpeechSession.Reason.UNKNOWN, error = null)
        }
    }

    /**
     * A reader that finishes on its own ends the session with reason NONE.
     */
    private fun onStreamCompleted() {
        Timber.tag(TAG).i("audio stream completed unexpectedly")
        close(reason = FcSpeechSession.Reason.NONE, error = null)
    }

    private companion object {
        const val TAG = "Fc#SpeechSession"
        const val TIMEOUT_APP_MS = 3_000L
        const val TIMEOUT_DEVICE_MS = 5_000L

        private fun autoReleaseTimeout(origin: FcSpeechSession.Origin): Long {
            return when (origin) {
                FcSpeechSession.Origin.APP -> TIMEOUT_APP_MS
                FcSpeechSession.Origin.DEVICE -> TIMEOUT_DEVICE_MS
            }
        }
    }
}
