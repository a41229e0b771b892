/*
 * Runs one live stream session. The device stream starts only when video() or audio() is first
 * subscribed; incoming byte chunks then go to OggDemuxer, which pushes frames and packets into two
 * serialized subjects. Each stream accepts one subscriber, and disposing either one releases the
 * whole session. A timer releases the session if nothing subscribes in time, and any connector
 * state other than CONNECTED fails it. terminate runs at most once: it tears down subscriptions,
 * ends both subjects, sends the stop command only if the stream was started, then reports through
 * onClosed.
 */
package com.pritezo.wearkit.abmate.internal.ability.base.live

import com.pritezo.wearkit.abmate.internal.InternalConnector
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import com.pritezo.wearkit.apis.exception.WKOperationException
import com.pritezo.wearkit.apis.model.camera.WKLiveAudioPacket
import com.pritezo.wearkit.apis.model.camera.WKLiveSession
import com.pritezo.wearkit.apis.model.camera.WKLiveVideoFrame
import com.pritezo.wearkit.apis.model.speech.WKAudioFormat
import com.pritezo.wearkit.base.connector.ConnectorState
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

internal class LiveSessionImpl(
    connector: InternalConnector,
    private val startStream: () -> Completable,
    private val stopStream: () -> Completable,
    private val bytes: Observable<ByteArray>,
    private val setLiveActive: (Boolean) -> Unit,
    private val onClosed: (LiveSessionImpl) -> Unit,
    computationScheduler: Scheduler = Schedulers.computation(),
    autoReleaseTimeoutMs: Long = AUTO_RELEASE_TIMEOUT_MS
) : WKLiveSession {

    /**
     * Set once, inside terminate, and checked by every entry point, so a released session can
     * never start again.
     */
    private val closed = AtomicBoolean(false)
    private val started = AtomicBoolean(false)
    /**
     * Each stream gets one subscriber for the session's whole life; a later subscribe fails with
     * WKOperationException even after the first one disposed.
     */
    private val videoSubscribed = AtomicBoolean(false)
    private val audioSubscribed = AtomicBoolean(false)

    /**
     * Written by the demuxer's format callback on the bytes thread. Reading it before any format
     * has arrived throws, because it is lateinit.
     */
    @Volatile
    override lateinit var audioFormat: WKAudioFormat
        private set

    /**
     * Serialized because demuxer onNext calls and terminate's onError or onComplete can come from
     * different threads.
     */
    private val videoSubject: Subject<WKLiveVideoFrame> =
        PublishSubject.create<WKLiveVideoFrame>().toSerialized()
    private val audioSubject: Subject<WKLiveAudioPacket> =
        PublishSubject.create<WKLiveAudioPacket>().toSerialized()

    /**
     * The closed checks drop frames and packets that are demuxed while the session is being torn
     * down.
     */
    private val demuxer = OggDemuxer(
        onVideo = { frame ->
            if (!closed.get()) videoSubject.onNext(frame)
        },
        onAudio = { packet ->
            if (!closed.get()) audioSubject.onNext(packet)
        },
        onFormat = { format -> audioFormat = format }
    )

    private var bytesDisposable: Disposable? = null
    private var startDisposable: Disposable? = null

    // Releases the session if neither video() nor audio() is subscribed within the timeout
    private val autoReleaseDisposable: Disposable = Completable.timer(
        autoReleaseTimeoutMs, TimeUnit.MILLISECONDS, computationScheduler
    ).subscribe {
        if (!started.get() && !closed.get()) {
            Timber.tag(TAG).w("video()/audio() not subscribed in time")
            release()
        }
    }

    private var disconnectDisposable: Disposable? = connector.observeConnectorState()
        .filter { it != ConnectorState.CONNECTED }
        .take(1)
        .subscribe {
            fail(WKFileTransferException(9))
        }

    override val isActive get() = !closed.get()

    /**
     * defer makes the closed and one-subscriber checks run at subscribe time rather than when
     * video() is called.
     */
    override fun video(): Observable<WKLiveVideoFrame> = Observable.defer {
        if (closed.get()) return@defer Observable.error(WKOperationException())
        if (!videoSubscribed.compareAndSet(false, true)) {
            return@defer Observable.error(WKOperationException())
        }
        ensureStarted()
        // hide keeps callers from casting back to the Subject. Disposing this stream releases the
        // session, which also ends audio.
        videoSubject.hide().doOnDispose { release() }
    }

    override fun audio(): Observable<WKLiveAudioPacket> = Observable.defer {
        if (closed.get()) return@defer Observable.error(WKOperationException())
        if (!audioSubscribed.compareAndSet(false, true)) {
            return@defer Observable.error(WKOperationException())
        }
        ensureStarted()
        audioSubject.hide().doOnDispose { release() }
    }

    override fun release() = terminate(error = null)

    @Synchronized
    private fun ensureStarted() {
        if (closed.get()) return
        // If video and audio subscribe at once, only one caller gets past this, so the bytes
        // subscription and the start command happen exactly once.
        if (!started.compareAndSet(false, true)) return
        autoReleaseDisposable.dispose()
        setLiveActive(true)
        // Bytes are subscribed before startStream is called, so chunks that arrive right after the
        // start reach the demuxer.
        bytesDisposable = bytes.subscribe(
            { chunk -> demuxer.feed(chunk) },
            { cause -> fail(cause) }
        )
        startDisposable = startStream().subscribe(
            { Timber.tag(TAG).i("live started") },
            { cause -> fail(cause) }
        )
    }

    private fun fail(error: Throwable) = terminate(error)

    @Synchronized
    private fun terminate(error: Throwable?) {
        // Only the first call continues; a fail after release, or a second release, does nothing.
        if (!closed.compareAndSet(false, true)) return
        autoReleaseDisposable.dispose()
        startDisposable?.dispose()
        bytesDisposable?.dispose()
        disconnectDisposable?.dispose()
        demuxer.reset()
        val wasStarted = started.get()
        setLiveActive(false)
        if (error != null) {
            emitError(videoSubject, error)
            emitError(audioSubject, error)
        } else {
            completeQuietly(videoSubject)
            completeQuietly(audioSubject)
        }
        if (wasStarted) {
            // Fire-and-forget: stop errors are swallowed and the disposable is not kept.
            stopStream().onErrorComplete().subscribe()
        }
        // Called last, after both subjects have already signalled completion or error.
        onClosed(this)
    }

    private fun completeQuietly(subject: Subject<*>) {
        if (!subject.hasComplete() && !subject.hasThrowable()) subject.onComplete()
    }

    private fun emitError(subject: Subject<*>, error: Throwable) {
        if (!subject.hasComplete() && !subject.hasThrowable()) subject.onError(error)
    }

    companion object {
        private const val TAG = "AbMate#LiveSession"
        /**
         * Three seconds for the first video() or audio() subscribe before the session releases
         * itself.
         */
        internal const val AUTO_RELEASE_TIMEOUT_MS = 3000L
    }
}
