package com.pritezo.aikit.pritezo.internal

import com.pritezo.aikit.AiAudioAbility
import com.pritezo.aikit.audio.AiAudioSource
import com.pritezo.aikit.exception.AiOperationException
import com.pritezo.aikit.model.AiAsrParams
import com.pritezo.aikit.model.AiAsrResult
import com.pritezo.aikit.pritezo.PritezoChannelConfig
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * Recognition over the realtime WebSocket, one [RecordSession] per request: a live source is
 * transcribed (`transcribe.start`, source `live`) or, with a translate locale, translated
 * (`translate.start` in [PritezoChannelConfig.translateScene], with TTS when asked); [fileAsr]
 * transcribes a WAV or raw PCM file (source `file`).
 */
internal class InternalAiAudioAbility(
    okHttpClient: OkHttpClient,
    private val deviceMacProvider: () -> String?,
) : AiAudioAbility {

    /** The socket lives as long as the recording; pings find a dead one. */
    private val httpClient: OkHttpClient = okHttpClient.newBuilder()
        .pingInterval(20L, TimeUnit.SECONDS)
        .readTimeout(0L, TimeUnit.MILLISECONDS)
        .build()

    internal var timerScheduler: Scheduler = Schedulers.computation()

    override fun asr(audioSource: AiAudioSource, params: AiAsrParams): Observable<AiAsrResult> = open { mac ->
        val translateLocale = params.translateLocale
        val transcribe = translateLocale == null
        val operationId = if (transcribe) UUID.randomUUID().toString() else null
        val startFrame = if (translateLocale == null) {
            buildTranscribeStart(mac, operationId!!, TranscribeSource.LIVE, params.originalLocale, PritezoChannelConfig.transcribeDiarization, null)
        } else {
            buildTranslateStart(
                mac,
                PritezoChannelConfig.translateScene,
                params.originalLocale,
                translateLocale,
                params.translateTtsRequired,
                PritezoChannelConfig.translateVoice,
            )
        }
        RecordSessionConfig(
            startFrame = startFrame,
            transcribe = transcribe,
            operationId = operationId,
            ttsRequired = !transcribe && params.translateTtsRequired,
            autoStop = params.autoStop,
            originalFileRequired = params.originalFileRequired,
            originalFilePath = params.originalFilePath,
            // Live audio is captured from the start and held until the session is ready.
            startInputOnReady = false,
            dropOnBackpressure = true,
            finishTimeoutMs = FINISH_TIMEOUT_MS,
        ) to AudioSourceInput(audioSource)
    }

    fun fileAsr(filePath: String, locale: String, diarization: Boolean): Observable<AiAsrResult> = open { mac ->
        val file = File(filePath)
        if (!file.isFile) throw AiOperationException("file not found: $filePath", code = ERR_HTTP_BAD_REQUEST)
        val range = RandomAccessFile(file, "r").use { raf ->
            val header = ByteArray(minOf(raf.length(), WAV_HEADER_PROBE_BYTES).toInt())
            raf.readFully(header)
            locatePcm(header, raf.length())
        }
        val operationId = UUID.randomUUID().toString()
        RecordSessionConfig(
            startFrame = buildTranscribeStart(mac, operationId, TranscribeSource.FILE, locale, diarization, range.durationMs),
            transcribe = true,
            operationId = operationId,
            ttsRequired = false,
            autoStop = true,
            originalFileRequired = false,
            originalFilePath = null,
            // A file can wait until the server is ready, and every byte of it is sent.
            startInputOnReady = true,
            dropOnBackpressure = false,
            finishTimeoutMs = FINISH_TIMEOUT_MS,
        ) to FilePcmInput(file, range)
    }

    /**
     * Opens the socket of one session; a blank mac (the kit not initialized) fails before any
     * request, as the other abilities do.
     */
    private fun open(build: (mac: String) -> Pair<RecordSessionConfig, RecordAudioInput>): Observable<AiAsrResult> =
        Observable.create { emitter ->
            val mac = deviceMacProvider()
            if (mac.isNullOrBlank()) {
                emitter.tryOnError(AiOperationException("not initialized: device mac is blank", code = ERR_HTTP_BAD_REQUEST))
                return@create
            }
            val (config, input) = build(mac)
            val session = RecordSession(config, input, emitter.serialize(), timerScheduler)
            emitter.setCancellable { session.close() }
            session.begin()
            val request = Request.Builder().url(PritezoChannelConfig.endpoint).build()
            httpClient.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) = session.onOpen(webSocket)
                override fun onMessage(webSocket: WebSocket, text: String) = session.onText(text)
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) = session.onBinary(bytes)
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = session.onClosing(code, reason)
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = session.onClosing(code, reason)
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                    session.onFailure(t, response?.code?.takeIf { it != 101 })
            })
        }

    private companion object {
        /** Wait for the server's completion after control.stop. */
        const val FINISH_TIMEOUT_MS = 15_000L

        /** WAV headers with extra chunks still fit in this many bytes. */
        const val WAV_HEADER_PROBE_BYTES = 4096L
    }
}
