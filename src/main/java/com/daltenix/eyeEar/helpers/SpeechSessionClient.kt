/*
 * Runs one speech session at a time over a WebSocket, as a singleton. registerCallback starts a
 * connect attempt numbered by a generation and arms a connect timeout; openSession then opens the
 * socket, sends the create message once it is open, and marks the generation ready when the server
 * reports a session id. Outgoing audio and events are queued and sent by one dispatch coroutine,
 * which drops them while no socket exists. Microphone frames carry a 2-byte sequence number, may
 * be dumped to a file and are cut into chunks for device-side VAD. Close, failure and timeout all
 * clear the socket, the queue and the callback.
 */
package com.daltenix.eyeEar.helpers

import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.MultimodalConfigOverrides
import com.daltenix.eyeEar.data.MultimodalSessionUpdate
import com.daltenix.eyeEar.data.Session
import com.daltenix.eyeEar.data.SmartOptionModel
import com.daltenix.eyeEar.interfaces.IAbaseSmart
import com.daltenix.eyeEar.steam.MicroRecordStream
import com.daltenix.eyeEar.types.MGAudioInputMode
import com.daltenix.eyeEar.utils.LogUtils
import com.blankj.utilcode.util.PathUtils
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.File
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

class SpeechSessionClient private constructor() {

    /**
     * Tracks the current attempt's generation and phase. It is also the lock the connect timeout
     * holds while it expires an attempt.
     */
    private val sessionGenerations: SessionGenerations = SessionGenerations()
    private var tokenRefreshJob: Job? = null

    /**
     * Hosts the timeout, the dispatch loop, token refresh and the dump writes; nothing in this
     * class cancels it.
     */
    private val scope by lazy { CoroutineScope(Dispatchers.IO) }
    /**
     * Sits between send() and the dispatch loop. It is cleared on endSession and on timeout, so
     * queued messages never reach a later socket.
     */
    private val outboundBuffer by lazy { MessageChannel() }
    /**
     * Has a single thread, so dump writes launched here append to a file in the order they were
     * launched.
     */
    private val dumpDispatcher by lazy { Executors.newSingleThreadExecutor().asCoroutineDispatcher() }

    /**
     * 状态变量
     * - denoiseState：音频帧序号，null 表示尚未开始发送
     * - isNeedDeviceVad：是否需要设备端 vad
     * - isPaused：是否暂停发送音频
     */
    private var webSocket: WebSocket? = null
    private var callback: IAbaseSmart? = null
    private var recordStream: MicroRecordStream? = null
    private var recordJob: Job? = null
    private val speechBuffer = ByteArrayOutputStream()
    private var denoiseState: UShort? = null
    private var isPaused = false
    /**
     * Starts as the inverse of server-side VAD and can be changed by setNeedDeviceVad. It is read
     * when the create message is built and on every microphone frame.
     */
    private var isNeedDeviceVad = !AppConfig.settings.get().isVadWithServer()
    /**
     * startDump moves this path into lastDumpPath before replacing it.
     */
    private var dumpPath: String? = null
    private var lastDumpPath: String? = null

    /**
     * Sample count for one chunk duration, doubled to give bytes; for example, a 16000 rate and
     * 0.02 s give 320 samples, or 640 bytes.
     */
    private val chunkSize = (MicroRecordStream.SAMPLE_RATE * (AppConfig.settings.get().chunkDuration())).toInt() * 2

    /**
     * Receives each VAD chunk along with denoiseState after it has advanced, which is the sequence
     * number the next frame will carry.
     */
    var onVadFrame: ((ByteArray, UShort?) -> Unit)? = null
    /**
     * The default writer appends to the file and creates the parent folders first; an empty path
     * writes nothing.
     */
    var onAudioDump: ((ByteArray, String) -> Unit)? = { data, path ->
        if (path.isNotEmpty()) File(path).apply { parentFile?.mkdirs() }.appendBytes(data)
    }

    /**
     * Writes to the previous dump path, not the current one.
     */
    private val onRawAudio: (ByteArray) -> Unit = { data ->
        scope.launch(Dispatchers.IO) {
            writeAudio(data, lastDumpPath() ?: "")
        }
    }

    companion object {
        /**
         * The instance is created lazily on first access through the holder object.
         */
        val instance: SpeechSessionClient by lazy { SharedHolder.shared }

        fun get(): SpeechSessionClient = instance
    }

    private object SharedHolder {
        val shared = SpeechSessionClient()
    }

    /**
     * The message is not inspected; messages are skipped only while no socket exists.
     */
    fun shouldSkip(message: Pair<MessageType, ByteArray>): Boolean {
        return webSocket == null
    }

    // 发送队列中的一条消息：文本消息按 UTF-8 解码发送，其余按二进制发送
    private fun dispatchQueued(item: QueuedItem<Pair<MessageType, ByteArray>>) {
        val pair = item.value()
        if (!shouldSkip(pair)) {
            if (pair.first == MessageType.Text) {
                sendTextOf(String(pair.second, Charsets.UTF_8))
                return
            }
            sendBytesOf(pair.second.toByteString())
        }
    }

    private fun sendTextOf(text: String) {
        webSocket?.send(text)
    }

    private fun sendBytesOf(bytes: ByteString) {
        webSocket?.send(bytes)
    }

    private fun send(type: MessageType, data: ByteArray) {
        outboundBuffer.offer(type to data)
    }

    // 帧序号以 2 字节大端写在音频数据前
    private fun sequenceHeader(sequence: UShort): ByteArray {
        // Big-endian order, for example 300 gives the bytes 1 and 44.
        val value = sequence.toInt()
        return byteArrayOf((value shr 8).toByte(), value.toByte())
    }

    /**
     * Returns null until the buffer holds size bytes. Otherwise it returns the first size bytes
     * and keeps the rest; for example, 1500 buffered bytes with size 640 return 640 and leave 860.
     */
    private fun takeChunk(buffer: ByteArrayOutputStream, size: Int): ByteArray? {
        if (buffer.size() < size) return null
        val all = buffer.toByteArray()
        buffer.reset()
        buffer.write(all, size, all.size - size)
        return all.copyOf(size)
    }

    private fun processVad(pcm: ByteArray, denoise: UShort?) {
        onVadFrame?.invoke(pcm, denoise)
    }

    fun startDump(path: String) {
        lastDumpPath = dumpPath
        dumpPath = path
    }

    fun currentDumpPath(): String? = dumpPath

    fun lastDumpPath(): String? = lastDumpPath

    fun writeAudio(data: ByteArray, path: String) {
        onAudioDump?.invoke(data, path)
    }

    /**
     * Reports nothing for a generation that has already ended or been replaced.
     */
    fun reportFailure(generation: Long, code: Int, message: String) {
        if (!sessionGenerations.isLive(generation)) return
        callback?.onFailure(code, message)
        // The attempt ends here, so its connect timeout reports nothing more.
        sessionGenerations.stop()
    }

    /**
     * Cancellation is rethrown so that stopTokenRefresh does not count as a failure; any other
     * exception fails this attempt with 10088.
     */
    private fun startTokenRefresh(generation: Long, refresh: suspend () -> Unit) {
        tokenRefreshJob = scope.launch {
            try {
                refresh()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                reportFailure(generation, 10088, "更新会话令牌失败: ${e.message}")
            }
        }
    }

    private fun stopTokenRefresh() {
        tokenRefreshJob?.cancel()
        tokenRefreshJob = null
    }

    /**
     * Clearing denoiseState restarts the sequence at 0 and lets onRecordStart reset the next
     * recording. Clearing callback sends later socket events nowhere.
     */
    private fun triggerCleanup() {
        stopTokenRefresh()
        speechBuffer.reset()
        denoiseState = null
        callback = null
    }

    private fun detachRecordStream() {
        recordStream = null
        recordJob = null
    }

    private fun resetSpeechState() {
        isPaused = false
    }

    /**
     * After the delay, expireIfTimedOut decides whether this generation timed out. The callback is
     * captured before triggerCleanup clears it, and an exception thrown by the callback is logged
     * rather than let out of the coroutine.
     */
    private suspend fun startSessionConnectTimeout(generation: Long, timeoutMs: Long) {
        delay(timeoutMs)
        synchronized(sessionGenerations) {
            sessionGenerations.expireIfTimedOut(generation) {
                val outboundCallback = callback
                webSocket?.cancel()
                webSocket = null
                outboundBuffer.clear()
                triggerCleanup()
                LogUtils.log(
                    "session connect timeout: generation=$generation timeout=${timeoutMs}ms"
                )
                if (outboundCallback != null) {
                    try {
                        outboundCallback.onFailure(-1001, "会话连接超时（${timeoutMs}ms）")
                    } catch (e: Exception) {
                        LogUtils.log(
                            "safeCallback [onFailure-connectTimeout] exception: ${e.message}",
                            "IAbaseSmart Callback Exception"
                        )
                    }
                }
            }
        }
    }

    // ———————录音流回调———————
    private fun onRecordStart(stream: MicroRecordStream) {
        // Acts only for the current stream and before any frame has been sent. It then starts a
        // new dump file named with the current millisecond time.
        if (recordStream === stream && denoiseState == null) {
            speechBuffer.reset()
            resetSpeechState()
            startDump(PathUtils.getExternalAppCachePath() + "/app_logs/output_" + System.currentTimeMillis() + ".pcm")
        }
    }

    private fun onRecordData(
        streamScope: CoroutineScope,
        stream: MicroRecordStream,
        data: ByteArray,
        length: Int,
        generation: Long,
    ) {
        // Frames from a replaced stream, a cancelled stream scope or a paused session are dropped
        // without being sent or dumped.
        if (streamScope.isActive && recordStream === stream && !isPaused) {
            val pcm = data.copyOf(length)
            val sequence: UShort = denoiseState ?: 0u
            send(MessageType.Binary, sequenceHeader(sequence) + pcm)
            denoiseState = SequenceUtils.next(sequence)
            if (AppConfig.settings.get().isAudioDumpEnabled()) {
                val path = currentDumpPath() ?: ""
                // The path is read before the launch, so a later startDump does not redirect this
                // frame.
                scope.launch(dumpDispatcher) {
                    writeAudio(pcm, path)
                }
            }
            if (isNeedDeviceVad) {
                speechBuffer.write(pcm)
                // Several chunks may be taken from one frame. The loop stops early if the session
                // generation or the stream changes during a VAD callback.
                while (speechBuffer.size() >= chunkSize) {
                    val chunk = takeChunk(speechBuffer, chunkSize) ?: return
                    processVad(chunk, denoiseState)
                    // 会话已切换或录音流已更换时停止处理
                    if (!sessionGenerations.isLive(generation) || recordStream !== stream) {
                        return
                    }
                }
            }
        }
    }

    /**
     * Detaches the stream only if it is still the current one, so a late stop from an old stream
     * leaves the new one attached.
     */
    private fun onRecordStop(stream: MicroRecordStream) {
        if (recordStream === stream) {
            recordJob?.cancel()
            detachRecordStream()
        }
    }

    /**
     * Sends the ping straight on the socket, bypassing the queue; nothing is sent while no socket
     * exists.
     */
    private fun pingIfActive(pingScope: CoroutineScope) {
        if (pingScope.isActive) {
            issuePingRequest()
        }
    }

    fun issuePingRequest() {
        sendTextOf(JSONObject().apply { put("event", "ping") }.toString())
    }

    // ———————会话———————
    private var connectTimeoutMs = 10_000L
    private var denoiseEnabled = false
    /**
     * These nullable settings go into the create message as they are, so null means not set.
     */
    private var silenceDelay: Int? = null
    private var endSpeechDelay: Long? = null
    private var deviceSilenceMs: Int? = null
    private var sessionId: String? = null
    private var location: Pair<Double, Double>? = null
    /**
     * There is at most one running dispatch loop. endSession does not cancel it, so it serves
     * later sessions too.
     */
    private var dispatchJob: Job? = null

    /**
     * Starts a connect attempt for block and returns its generation; the attempt fails with
     * -1001 unless the session is created within the connect timeout.
     */
    fun registerCallback(block: IAbaseSmart): Long {
        // The new generation comes first, so the replaced socket's callbacks are dropped.
        val generation = sessionGenerations.beginConnecting(connectTimeoutMs)
        // The previous socket is cancelled before the new attempt's callback is installed.
        webSocket?.cancel()
        webSocket = null
        sessionId = null
        callback = block
        val timeout = connectTimeoutMs
        // The timeout value is captured here, so a later setTimeout affects only later attempts.
        scope.launch { startSessionConnectTimeout(generation, timeout) }
        if (dispatchJob?.isActive != true) {
            dispatchJob = scope.launch {
                while (isActive) {
                    @Suppress("UNCHECKED_CAST")
                    dispatchQueued(QueuedItem(outboundBuffer.receiveMessage() as Pair<MessageType, ByteArray>))
                }
            }
        }
        return generation
    }

    /** Runs task (the token refresh before a session) for this attempt; a failure fails it with 10088. */
    fun launchSessionTask(generation: Long, task: suspend () -> Unit) = startTokenRefresh(generation, task)

    fun runIfCurrent(generation: Long, action: () -> Unit): Boolean = sessionGenerations.runIfCurrent(generation, action)

    fun openSession(
        generation: Long,
        configCode: String?,
        configModel: SmartOptionModel?,
        map: Map<String, String>?,
        block: IAbaseSmart,
    ) {
        // Does nothing if a newer attempt has started since generation was issued.
        runIfCurrent(generation) { createSession(generation, configCode, configModel, map, block) }
    }

    fun createSession(
        generation: Long,
        configCode: String?,
        configModel: SmartOptionModel?,
        map: Map<String, String>?,
        block: IAbaseSmart,
    ) {
        callback = block
        // The settings are read now, so the setters must be called before the session is created.
        val create = SessionProtocol.createMessage(
            configCode, configModel, map,
            mapOf(
                "denoise" to denoiseEnabled,
                "device_vad" to isNeedDeviceVad,
                "silence_delay" to silenceDelay,
                "end_speech_delay" to endSpeechDelay,
                "device_silence_ms" to deviceSilenceMs,
            ),
        )
        val listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // The create message goes straight on the socket rather than through the queue,
                // because the queue would drop it until the socket field is set.
                sessionGenerations.markAwaitingSession(generation)
                webSocket.send(create)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // The message carrying the created session id marks the attempt ready; every text
                // message, including that one, is then passed to the callback.
                SessionProtocol.createdSessionId(text)?.let {
                    sessionId = it
                    sessionGenerations.markReady(generation)
                }
                SessionProtocol.dispatch(text, callback)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                val data = bytes.toByteArray()
                if (AppConfig.settings.get().isOutputDumpEnabled()) {
                    // For example, .../output_123.pcm becomes .../reply_123.pcm; with no dump path
                    // the empty path writes nothing.
                    val path = currentDumpPath()?.replace("output_", "reply_") ?: ""
                    scope.launch(dumpDispatcher) { writeAudio(data, path) }
                }
                callback?.onAudioData(data)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // The callback is captured before endSession clears it, so the closed or failure
                // report still reaches the caller.
                val closedCallback = callback
                endSession()
                closedCallback?.onClosed(code, reason)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                val failedCallback = callback
                endSession()
                failedCallback?.onFailure(response?.code ?: -1, t.message ?: t.javaClass.simpleName)
            }
        }
        // If open rejects the URL with an IllegalArgumentException, the attempt fails with -1 and
        // all session state is cleared.
        try {
            webSocket = SessionProtocol.open(sessionGenerations.wrapListener(generation, listener))
        } catch (e: IllegalArgumentException) {
            reportFailure(generation, -1, "会话地址无效: ${e.message}")
            endSession()
        }
    }

    /**
     * Stopping the generation first makes the connect timeout and any later reports for this
     * attempt do nothing.
     */
    private fun endSession() {
        sessionGenerations.stop()
        webSocket = null
        sessionId = null
        recordStream?.stop()
        detachRecordStream()
        outboundBuffer.clear()
        triggerCleanup()
    }

    /**
     * True only after the server has reported a created session, not merely once the socket is
     * open.
     */
    fun isSessionOpen(): Boolean = webSocket != null && sessionGenerations.isReady

    private fun sendEvent(type: String, vararg fields: Pair<String, Any?>) {
        send(MessageType.Text, SessionProtocol.event(type, sessionId, *fields).toByteArray())
    }

    /** Audio from the caller's own source, framed as the microphone's; isFinish commits the input. */
    fun sendAudio(bytes: ByteArray, isFinish: Boolean) {
        // Uses the same framing and sequence as microphone frames, but dumps synchronously on the
        // caller's thread. A commit is still sent when the bytes are empty or the session is
        // paused.
        if (bytes.isNotEmpty() && !isPaused) {
            val sequence: UShort = denoiseState ?: 0u
            send(MessageType.Binary, sequenceHeader(sequence) + bytes)
            denoiseState = SequenceUtils.next(sequence)
            if (AppConfig.settings.get().isAudioDumpEnabled()) writeAudio(bytes, currentDumpPath() ?: "")
        }
        if (isFinish) sendEvent("input_audio_buffer.commit")
    }

    fun startSpeech(mode: MGAudioInputMode) {
        resetSpeechState()
        sendEvent("input_audio_buffer.start", "mode" to mode.name)
    }

    fun startMultiQa() = sendEvent("multi_qa.start")

    fun endMultiQa() = sendEvent("multi_qa.end")

    /** Records the microphone into the session; onClose runs when the recording ends. */
    fun startMicrophoneSession(onStart: () -> Unit, onClose: () -> Unit) {
        // If a recording already exists, this only resumes sending; the new onStart and onClose
        // are not registered.
        if (recordStream != null) {
            isPaused = false
            return
        }
        // The generation is captured so that VAD processing for this stream stops once the session
        // changes.
        val generation = sessionGenerations.generation
        val stream = MicroRecordStream()
        val job = Job()
        val streamScope = CoroutineScope(Dispatchers.IO + job)
        recordStream = stream
        recordJob = job
        stream.onEventChange(
            onStart = { onRecordStart(stream); onStart() },
            onStop = { onRecordStop(stream); onClose() },
        )
        stream.start { data -> onRecordData(streamScope, stream, data, data.size, generation) }
    }

    fun pauseMicrophoneSession() {
        isPaused = true
    }

    fun updateLocation(lat: Double, lon: Double) {
        location = lat to lon
    }

    /** The caller's location (or the last updateLocation) and address go to the session. */
    fun sendLocationPing() {
        // Uses the callback's location first and the last updateLocation second; with neither,
        // nothing is sent.
        val current = callback?.locationAction()?.let { it.latitude to it.longitude } ?: location ?: return
        sendEvent(
            "location.update",
            "latitude" to current.first,
            "longitude" to current.second,
            "address" to callback?.addressAction(),
        )
    }

    fun submitInputText(session: Session) {
        send(MessageType.Text, SessionProtocol.submit(session, sessionId).toByteArray())
    }

    fun cancelResponse(session: Session) {
        sendEvent("response.cancel", "response_id" to session.response_id)
    }

    /**
     * Both frames go straight on the socket, bypassing the queue; the session is ended when the
     * server's close arrives in onClosed.
     */
    fun closeSession(session: Session) {
        webSocket?.send(SessionProtocol.event("session.close", session.sessionId ?: sessionId))
        webSocket?.close(1000, "close")
    }

    fun updateMultimodalSession(llmChatCode: String?, voice: String?): Boolean {
        // Returns false unless the session is ready; otherwise it returns whether the socket
        // accepted the message.
        val socket = webSocket?.takeIf { isSessionOpen() } ?: return false
        return socket.send(
            MultimodalSessionUpdate(SessionProtocol.newEventId(), MultimodalConfigOverrides(llmChatCode, voice)).toProtocolJson()
        )
    }

    fun setDenoiseEnabled(enable: Boolean) {
        denoiseEnabled = enable
    }

    fun setNeedDeviceVad(enable: Boolean) {
        isNeedDeviceVad = enable
    }

    fun setSilenceDelay(timeout: Int) {
        silenceDelay = timeout
    }

    fun setEndSpeechDelay(timeout: Long) {
        endSpeechDelay = timeout
    }

    fun setDeviceSilenceMs(time: Int) {
        deviceSilenceMs = time
    }

    /**
     * Applies to the next registerCallback; it does not change the attempt already in progress.
     */
    fun setTimeout(timeoutMillis: Long) {
        connectTimeoutMs = timeoutMillis
    }
}
