/*
 * Feeds audio payloads from the ABMate repository's aiRecordData LiveData into the AiAudioSource
 * pipeline, declaring AiAudioFormat.OPUS(80) as the format. onStart subscribes to connector state
 * and registers the observer forever, and onStop disposes that subscription and removes the
 * observer, so the two calls must stay paired. Each non-null payload is forwarded, replaced with
 * silence when muted, and the first non-empty payload after a start is timed against the startup
 * timestamp.
 */
package com.pritezo.aibuds.earphone

import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.Observer
import com.pritezo.aibuds.MyApplication
import com.pritezo.aibuds.ai.AiChatUpstreamSilence
import com.pritezo.aikit.audio.AiAudioSource
import com.pritezo.aikit.model.AiAudioFormat
import com.pritezo.aikit.starburst.StarBurstChatStartupTrace
import com.pritezo.wearkit.base.connector.ConnectorState
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

class AiAudioSourceAbMate(
    context: Context,
    val manager: ABMateManager,
    override val aiChatStartupId: String? = null,
    override val aiChatStartupStartedAt: Long = SystemClock.elapsedRealtime(),
    denoiseCapable: Boolean = false,
    /** When this returns true, upstream audio is replaced with silence of the same length. */
    private val muteUpstream: (() -> Boolean)? = null,
) : AiAudioSource(context, denoiseCapable), StarBurstChatStartupTrace {

    override val format: AiAudioFormat
        get() {
            return AiAudioFormat.OPUS(80)
        }

    private var connectorStateDisposable: Disposable? = null

    private val firstPacketLogged = AtomicBoolean(false)

    private val recordDataObserver = Observer<ByteArray?> { data ->
        if (data != null) {
            val startupId = aiChatStartupId
            // A timestamp is taken only for a non-empty payload when a startup id exists;
            // compareAndSet makes this happen once per start, and 0 means no log is due.
            val nativeDataCallbackAt =
                if (startupId != null && data.isNotEmpty() && firstPacketLogged.compareAndSet(false, true)) {
                    SystemClock.elapsedRealtime()
                } else {
                    0L
                }
            // When the mute callback returns true, the payload becomes silence of the same byte
            // length; if silenceFor returns null, the let below sends nothing.
            val uplink = if (muteUpstream?.invoke() == true) {
                AiChatUpstreamSilence.silenceFor(format, data.size)
            } else {
                data
            }
            uplink?.let(::sendData)
            // nativeElapsedMs is the callback time minus aiChatStartupStartedAt, so a start at
            // 1000 ms and a first payload at 1350 ms logs 350.
            if (nativeDataCallbackAt > 0L) {
                Timber.tag("AIChatStartup")
                        .i(
                            "startupId=%s stage=abmate_audio_observer_first_payload result=success bytes=%d nativeElapsedMs=%d",
                            startupId,
                            data.size,
                            nativeDataCallbackAt - aiChatStartupStartedAt,
                        )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Re-arming here lets each new start log its own first payload.
        firstPacketLogged.set(false)
        connectorStateDisposable = MyApplication.abMateSDK.connector.observeConnectorState()
                .subscribe { state ->
                    if (state != ConnectorState.CONNECTED) {
                        stop(IllegalStateException("Device disconnected"))
                    }
                }
        // observeForever has no lifecycle owner, so the observer stays registered until onStop
        // removes it.
        manager.repository.aiRecordData.observeForever(recordDataObserver)
    }

    override fun onStop(throwable: Throwable?) {
        super.onStop(throwable)
        connectorStateDisposable?.dispose()
        manager.repository.aiRecordData.removeObserver(recordDataObserver)
    }
}
