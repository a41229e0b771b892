package com.daltenix.eyeEar.helpers

import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.interfaces.IAbaseSmart
import com.daltenix.eyeEar.steam.MicroRecordStream
import com.daltenix.eyeEar.utils.LogUtils
import com.blankj.utilcode.util.PathUtils
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

class SpeechSessionClient private constructor() {

    private val sessionGenerations: SessionGenerations = SessionGenerations()
    private var tokenRefreshJob: Job? = null

    private val scope by lazy { CoroutineScope(Dispatchers.IO) }
    private val outboundBuffer by lazy { MessageChannel() }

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
     * Read once, when the shared instance is built.
     */
    private var isNeedDeviceVad = !AppConfig.settings.get().isVadWithServer()
    private var dumpPath: String? = null
    private var lastDumpPath: String? = null

    /**
     * Bytes per chunk, at two per sample. A rate of 16000 with a 0.02 duration gives 320 samples,
     * or 640 bytes.
     */
    private val chunkSize = (MicroRecordStream.SAMPLE_RATE * (AppConfig.settings.get().chunkDuration())).toInt() * 2

    var onVadFrame: ((ByteArray, UShort?) -> Unit)? = null
    var onAudioDump: ((ByteArray, String) -> Unit)? = null

    /**
     * Raw audio goes to the previous dump path, not the current one. A null path becomes an empty
     * string.
     */
    private val onRawAudio: (ByteArray) -> Unit = { data ->
        scope.launch(Dispatchers.IO) {
            writeAudio(data, lastDumpPath() ?: "")
        }
    }

    companion object {
        /**
         * Single shared instance; the constructor is private.
         */
        val instance: SpeechSessionClient by lazy { SharedHolder.shared }
    }

    private object SharedHolder {
        val shared = SpeechSessionClient()
    }

    /**
     * Only the socket is checked; when it is null, the message is not sent.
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
        val value = sequence.toInt()
        // Big-endian: sequence 0x1234 gives the bytes 0x12, 0x34.
        return byteArrayOf((value shr 8).toByte(), value.toByte())
    }

    private fun takeChunk(buffer: ByteArrayOutputStream, size: Int): ByteArray? {
        if (buffer.size() < size) return null
        val all = buffer.toByteArray()
        buffer.reset()
        // Keep the bytes past size for the next chunk: 1000 buffered with size 640 leaves 360.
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

    fun reportFailure(generation: Long, code: Int, message: String) {
        // Failures from an older session generation are dropped.
        if (!sessionGenerations.isCurrent(generation)) return
        callback?.onFailure(code, message)
    }

    private fun startTokenRefresh(generation: Long, refresh: suspend () -> Unit) {
        tokenRefreshJob = scope.launch {
            try {
                refresh()
            } catch (e: CancellationException) {
                // Rethrown so that a cancel from stopTokenRefresh is not reported as a token
                // failure.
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

    private suspend fun startSessionConnectTimeout(generation: Long, timeoutMs: Long) {
        delay(timeoutMs)
        synchronized(sessionGenerations) {
            sessionGenerations.expireIfTimedOut(generation) {
                // Captured before triggerCleanup, which sets callback to null.
                val outboundCallback = callback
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
        // This only acts while no frame has been sent since the last cleanup. A stream restarted
        // mid-session keeps its buffer and dump file.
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
        if (streamScope.isActive && recordStream === stream && !isPaused) {
            // Copied to exactly length bytes before it is queued and written asynchronously.
            val pcm = data.copyOf(length)
            // denoiseState holds the next sequence to send. It starts at 0, and triggerCleanup
            // resets it to null.
            val sequence: UShort = denoiseState ?: 0u
            send(MessageType.Binary, sequenceHeader(sequence) + pcm)
            denoiseState = SequenceUtils.next(sequence)
            if (AppConfig.settings.get().isAudioDumpEnabled()) {
                // The path is read now, so a later startDump does not redirect this frame.
                val path = currentDumpPath() ?: ""
                scope.launch(Dispatchers.IO) {
                    writeAudio(pcm, path)
                }
            }
            if (isNeedDeviceVad) {
                speechBuffer.write(pcm)
                while (speechBuffer.size() >= chunkSize) {
                    val chunk = takeChunk(speechBuffer, chunkSize) ?: return
                    // denoiseState has already advanced, so VAD gets the sequence after the one
                    // just sent.
                    processVad(chunk, denoiseState)
                    // 会话已切换或录音流已更换时停止处理
                    if (!sessionGenerations.isCurrent(generation) || recordStream !== stream) {
                        return
                    }
                }
            }
        }
    }

    private fun onRecordStop(stream: MicroRecordStream) {
        if (recordStream === stream) {
            // Cancel before detaching, since detachRecordStream drops the job reference.
            recordJob?.cancel()
            detachRecordStream()
        }
    }

    private fun pingIfActive(pingScope: CoroutineScope) {
        if (pingScope.isActive) {
            issuePingRequest()
        }
    }

    fun issuePingRequest() {
        sendTextOf(JSONObject().apply { put("event", "ping") }.toString())
    }
}
