/*
 * Streams device audio into the AiAudioSource pipeline along one of two paths chosen in onStart.
 * The first is a WearKit speech session, taken from SpeechSessionStore for targetScenes or created
 * for appCreateScene. Otherwise it uses the FcSDK Opus transfer, whose queue is polled. Both paths
 * count packets and bytes, call onStreamStarted on the first packet and pass data through
 * sendUpstream, which may substitute silence. All subscriptions share activeDisposables, which
 * onStop clears before completing stopCompletion. A connector state other than CONNECTED, or a
 * stream error, stops the source.
 */
package com.pritezo.aibuds.earphone

import android.content.Context
import com.pritezo.aibuds.ai.AiChatUpstreamSilence
import com.pritezo.aibuds.ai.OpusFirstPacketWatchdog
import com.pritezo.aibuds.ai.SpeechSessionStore
import com.pritezo.aibuds.ai.mapSpeechSessionStopReason
import com.pritezo.aikit.audio.AiAudioSource
import com.pritezo.aikit.model.AiAudioFormat
import com.pritezo.fitcloud.sdk.v2.FcSDK
import com.pritezo.fitcloud.sdk.v2.features.FcOpusFeature
import com.pritezo.wearkit.apis.WKWearKit
import com.pritezo.wearkit.apis.model.speech.WKSpeechSession
import com.pritezo.wearkit.base.connector.ConnectorState
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.CompletableSubject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

class AiAudioSourceWearKit(
    context: Context,
    private val wearKit: WKWearKit,
    override val format: AiAudioFormat = AiAudioFormat.OPUS(80),
    private val targetScenes: Set<WKSpeechSession.Scene> = setOf(WKSpeechSession.Scene.CHAT),
    private val appCreateScene: WKSpeechSession.Scene? = null,
    private val onUpstreamEnded: ((WKSpeechSession.Scene?, Throwable?) -> Unit)? = null,
    private val onStreamStarted: (() -> Unit)? = null,
    denoiseCapable: Boolean = false,
    /** When this returns true, upstream audio is replaced with silence of the same length. */
    private val muteUpstream: (() -> Boolean)? = null,
) : AiAudioSource(context, denoiseCapable) {

    /**
     * Set from wearKit.rawSDK on each start; it is null when the raw SDK is not an FcSDK, which
     * aborts the start.
     */
    private var fcSDK: FcSDK? = null

    /**
     * Holds every subscription of the current run; it is cleared in onStart and in onStop so that
     * nothing from a previous run survives.
     */
    private val activeDisposables: CompositeDisposable = CompositeDisposable()

    /**
     * Set just before the app releases the session, so any completion or error that the release
     * triggers is not reported through onUpstreamEnded.
     */
    private val releasingByApp = AtomicBoolean(false)

    /**
     * When muted and silenceFor returns null, the packet is dropped rather than sent unmuted.
     */
    private fun sendUpstream(data: ByteArray) {
        val muted = muteUpstream?.invoke() == true
        if (muted) {
            AiChatUpstreamSilence.silenceFor(format, data.size)?.let(::sendData)
        } else {
            sendData(data)
        }
    }

    // Legacy opus transfer
    private var opusFeature: FcOpusFeature? = null

    // Speech session streaming
    private var speechSession: WKSpeechSession? = null

    /**
     * Volatile because the watchdog's check reads it from a scheduler thread; it is incremented
     * only by the active stream's subscriber.
     */
    @Volatile
    private var packetCount = 0L
    private var streamBytes = 0L

    /**
     * True while the current stream (from [onStart] up to [onStop]) was started from a
     * speech session ([speechSession] in use); false for the legacy opus path.
     */
    val usedSpeechSession: Boolean get() = startedWithSpeechSession
    @Volatile
    private var startedWithSpeechSession: Boolean = false

    /**
     * onStart replaces this with a fresh subject, and each onStop completes it.
     */
    private var stopCompletion: CompletableSubject = CompletableSubject.create()

    override fun onStart() {
        super.onStart()
        // clear disposes leftover subscriptions but keeps the composite usable for new adds.
        activeDisposables.clear()
        stopCompletion = CompletableSubject.create()
        releasingByApp.set(false)
        fcSDK = wearKit.rawSDK as? FcSDK
        packetCount = 0
        streamBytes = 0
        // This check runs before the session lookup, so even a stored speech session is not used
        // without an FcSDK.
        if (fcSDK == null) {
            stop(IllegalStateException("Device disconnected"))
            return
        }

        activeDisposables.add(
                wearKit.connector.observeConnectorState()
                        .subscribe({ state ->
                            if (state != ConnectorState.CONNECTED) {
                                stop(IllegalStateException("Device disconnected"))
                            }
                        }, { e ->
                            stop(e)
                        })
        )

        val sdk = fcSDK
        // A stored session matching targetScenes takes priority; a new app session is created only
        // when none is stored and appCreateScene is set.
        val session = SpeechSessionStore.take(targetScenes)
                ?: appCreateScene?.let { wearKit.speechAiAbility.session.createAppSession(it) }
        if (session != null) {
            speechSession = session
            startedWithSpeechSession = true
            startSessionStreaming(session)
        } else {
            startedWithSpeechSession = false
            // sdk is a local copy of the field, which the early return above guarantees is
            // non-null.
            startLegacyStreaming(sdk!!)
        }
    }

    private fun startSessionStreaming(session: WKSpeechSession) {
        Timber.i("AI audio session streaming start scene=%s origin=%s", session.scene.name, session.origin.name)
        activeDisposables.add(
                session.audio()
                        .subscribeOn(Schedulers.io())
                        .subscribe({ data ->
                            packetCount++
                            if (packetCount == 1L) {
                                // Runs only for the first packet, because packetCount was reset to
                                // 0 in onStart.
                                onStreamStarted?.invoke()
                            }
                            streamBytes += data.size
                            sendUpstream(data)
                        }, { e ->
                            if (!releasingByApp.get()) {
                                // Skipped when onStop's release caused the error, so
                                // onUpstreamEnded only hears of endings the app did not trigger.
                                onUpstreamEnded?.invoke(session.scene, e)
                            }
                            stop(e)
                        }, {
                            if (!releasingByApp.get()) {
                                onUpstreamEnded?.invoke(session.scene, null)
                            }
                            // Session ended without error; stop this AiAudioSource so the pipeline unwinds.
                            stop(null)
                        })
        )
    }

    /**
     * Starts the device transfer, a separate polling loop over feature.opusQueue, and a
     * first-packet watchdog. All three are added to activeDisposables.
     */
    private fun startLegacyStreaming(sdk: FcSDK) {
        val feature = sdk.connector.fcOpusFeature()
            .also { opusFeature = it }
        Timber.i("AI audio legacy streaming start")
        activeDisposables.add(
                feature.startOpusTransfer()
                        .subscribe({
                            // Opus transfer ready
                        }, { e ->
                            stop(e)
                        })
        )
        activeDisposables.add(
                Observable.create<ByteArray> { emitter ->
                    val queue = feature.opusQueue
                    // The 100 ms poll timeout lets the loop notice disposal within about 100 ms
                    // even while the queue stays empty.
                    while (!emitter.isDisposed) {
                        try {
                            val packet: ByteArray? = queue.poll(100L, TimeUnit.MILLISECONDS)
                            if (packet != null && !emitter.isDisposed) {
                                emitter.onNext(packet)
                            }
                        } catch (_: InterruptedException) {
                            // The catch swallows the interrupt, so the flag is set again before
                            // the loop exits.
                            Thread.currentThread().interrupt()
                            break
                        }
                    }
                }
                .subscribeOn(Schedulers.io())
                .subscribe({ data ->
                            packetCount++
                            if (packetCount == 1L) {
                                onStreamStarted?.invoke()
                            }
                            streamBytes += data.size
                            sendUpstream(data)
                        }, { e ->
                            stop(e)
                        })
        )
        // The watchdog receives the timeout, the io scheduler, a check on packetCount and the stop
        // action; adding it here lets onStop cancel it along with the stream.
        activeDisposables.add(
            OpusFirstPacketWatchdog(
                FIRST_PACKET_TIMEOUT_SECONDS,
                Schedulers.io(),
                { packetCount > 0 },
                {
                    stop(IllegalStateException("No opus audio received from device within 10s"))
                },
            ).start()
        )
    }

    override fun onStop(throwable: Throwable?) {
        super.onStop(throwable)
        val session = speechSession
        Timber.i(
                "AI audio source stopped session=%s packets=%d bytes=%d error=%s",
                session?.scene?.name ?: "NONE",
                packetCount,
                streamBytes,
                throwable?.message,
        )

        // Session path: the app-release flag is set before release so that the resulting stream
        // end skips onUpstreamEnded. This branch returns early, so the legacy cleanup below never
        // runs for a session.
        if (session != null) {
            releasingByApp.set(true)
            session.release(mapSpeechSessionStopReason(throwable))
            activeDisposables.clear()
            speechSession = null
            fcSDK = null
            stopCompletion.onComplete()
            return
        }

        activeDisposables.clear()
        // Legacy path: the device transfer is stopped after the polling subscription has been
        // disposed.
        opusFeature?.stopOpusTransfer()
        Timber.i("AI audio legacy stream closed")
        opusFeature = null
        fcSDK = null
        stopCompletion.onComplete()
    }

    /**
     * hide keeps callers from completing the subject. It returns whichever subject is current at
     * call time, and onStart replaces that subject on each start.
     */
    fun awaitStopComplete(): Completable = stopCompletion.hide()

    companion object {
        private const val FIRST_PACKET_TIMEOUT_SECONDS = 10L
    }
}
