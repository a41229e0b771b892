/*
 * Streams audio to a speech recognition WebSocket, turns server messages into listener callbacks,
 * and reconnects while a continuous session is active. startRecognition resets state and calls
 * connect, whose onOpen sends speech.config and then speech.context. sendAudio copies chunks into
 * audioQueue and starts a sender thread, which regroups them into 3200-byte binary frames.
 * handleMessage drives the turn cycle: turn.start clears isSendingPaused so the sender drains the
 * queue, and turn.end sets it so audio buffers until the next turn.start. The flags isRecognizing
 * and shouldContinue are read across threads and decide whether the sender keeps looping and
 * whether a closed or failed socket is reopened.
 */
package com.daltenix.tts

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.CRC32

/**
 * One instance is reused across sessions, with startRecognition, sendAudio and stopRecognition as
 * the entry points; only the socket object is created anew for each connection.
 */
class ContinuousSpeechRecognizer(private val listener: SpeechListener) {

    companion object {
        private const val TAG = "ContinuousSpeechRecognizer"
        /**
         * With the 16000 Hz, 16-bit, one-channel format declared in speech.config, a 3200-byte
         * frame holds 100 ms of audio (16000 × 2 bytes × 0.1 s).
         */
        private const val MAX_AUDIO_CHUNK_SIZE = 3200
        /**
         * Wait before reconnecting after a socket error; it is a fixed delay, not increased
         * between attempts.
         */
        private const val INITIAL_RECONNECT_DELAY_MS = 1000L
        /**
         * Wait before reconnecting after the socket closes during a continuous session.
         */
        private const val RESTART_DELAY_MS = 100L
    }

    /**
     * One kept final phrase: its DisplayText and the PrimaryLanguage reported with it, or null
     * when the server gave none.
     */
    data class RecognizedSegment(val text: String, val language: String?)
    /**
     * Replaced on every connect, including reconnects, and read by sendAudio, runSender and
     * handleMessage.
     */
    private var client: SpeechWebSocket? = null

    /**
     * Set by startRecognition and cleared only in onError or onClosed when the session is not
     * continuing.
     */
    @Volatile
    private var isRecognizing = false

    /**
     * Loop condition of runSender; cleared by resetSenderState and when runSender exits.
     */
    @Volatile
    private var senderRunning = false
    /**
     * Lets startSender tell whether the recorded sender thread is still alive before creating
     * another.
     */
    @Volatile private var senderThread: Thread? = null
    // 连续识别模式
    @Volatile
    private var shouldContinue = true
    // 标记是否是第一次 turn
    @Volatile
    private var isFirstTurn = true
    
    // 标记是否用户主动停止识别
    private var isUserStopped = false

    // 统计入队/出队字节数并计算CRC32
    private var totalInputBytes: Long = 0
    /**
     * The byte counters are guarded by synchronized(this) together with the CRC objects, and they
     * are only logged; they never change what is sent.
     */
    private var totalOutputBytes: Long = 0
    // 音频发送控制：控制是否允许发送音频数据
    private val isSendingPaused = AtomicBoolean(false)
    // 音频数据缓冲队列（当发送暂停时，音频数据会在这里排队等待）
    private val audioQueue = LinkedBlockingQueue<Pair<ByteArray, String?>>()  // Pair<audioData, contentType>
    /**
     * Counts queue entries, not bytes, so the memory bound depends on the caller's chunk size.
     */
    private val maxQueueSize = 10000  // 最大缓冲块数
    /**
     * Main-looper handler used for every listener callback and for the delayed reconnects.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val gson = Gson()
    // 支持的语言列表（多语言识别时使用）
    private var supportedLanguages = SpeechConfig2.getCommonLanguageCodes()
    // 是否启用语言检测（多语言时启用）
    private var enableLanguageIdentification = true
    // 语言标识模式
    private var languageIdMode: SpeechConfig2.LanguageDetectionMode = SpeechConfig2.LanguageDetectionMode.Continuous
    // 存储识别到的文本片段（包含语言信息）
    private val recognizedSegments = CopyOnWriteArrayList<RecognizedSegment>()
    // 入队音频数据的CRC32
    private val inputCrc = CRC32()
    // 已发送音频数据的CRC32（用于调试）
    private val outputCrc = CRC32()
    /**
     * Clears the queue and the continue flag and closes the socket. isRecognizing stays true until
     * the socket reports close or error, so startRecognition returns early until then.
     */
    fun stopRecognition() {
        if (!isRecognizing) {
            return
        }
        Log.d(TAG, "Stopping continuous recognition...")
        LogUtils.log("Stopping continuous recognition...")
        // Clearing shouldContinue before the close makes onClosed or onError take the
        // non-reconnect branch, clear isRecognizing and notify the listener. It also ends the
        // sender loop and makes sendAudio reject new chunks.
        shouldContinue = false
        isUserStopped = true
        
        // Queued audio is discarded, but bytes already in runSender's local buffer can still go
        // out on its exit path if the socket still reports connected.
        audioQueue.clear()
        client?.close()
    }
    /**
     * Clearing senderRunning makes an older sender loop exit at its next check, and clearing
     * senderThread lets startSender create a fresh thread.
     */
    private fun resetSenderState() {
        senderRunning = false
        senderThread = null
    }
    private fun startSender() {
        // Synchronized so concurrent sendAudio calls cannot both pass the check and start two
        // threads. The existing thread is kept only when senderRunning is set and the recorded
        // thread is alive; otherwise a new one is started.
        synchronized(this) {
            // 如果已经有一个运行中的 sender，直接返回（不要重复创建）
            if (senderRunning) {
                val t = senderThread
                if (t != null && t.isAlive) return
            }
            senderRunning = true
            val t = Thread { runSender() }.apply {
                name = "AudioSender-FIFO"
                start()
            }
            senderThread = t
        }
    }
    private fun pauseSending() {
        // compareAndSet logs only on the change from sending to paused, so repeated turn.end
        // messages leave the flag set without logging again.
        if (isSendingPaused.compareAndSet(false, true)) {
            Log.d(TAG, "Pausing audio sending (will buffer incoming audio data)")
            LogUtils.logWithTag("Pausing audio sending (will buffer incoming audio data)", TAG)
        }
    }
    /**
     * 发送 speech config（speech.config）
     */
    private fun sendSpeechConfig() {
        // Describes the client and the audio source to the server; all audio values are sent as
        // strings.
        LogUtils.log("sendSpeechConfig")
        val jsonObject = JsonObject()
        val context = JsonObject()

        val system = JsonObject().apply {
            addProperty("version", "1.47.0")
            addProperty("name", "SpeechSDK")
            addProperty("build", "Android-arm64")
            addProperty("lang", "Java")
        }
        context.add("system", system)

        // OS 信息
        val os = JsonObject().apply {
            addProperty("platform", "Android")
            addProperty("name", "Android 14 API 34 arm64-v8a OnePlus/OnePlus9Pro_CH/OnePlus9Pro:14/UKQ1.230924.001/R.1d260fe_4b1aa_523d2:user/release-keys")
            addProperty("version", Build.VERSION.RELEASE)
            addProperty("platform", "Linux; Android")
        }
        context.add("os", os)

        // Audio source
        val audio = JsonObject()
        val source = JsonObject().apply {
            addProperty("type", "Stream")
            addProperty("model", "")
            addProperty("samplerate", "16000")
            addProperty("bitspersample", "16")
            addProperty("channelcount", "1")
        }
        audio.add("source", source)
        context.add("audio", audio)
        jsonObject.add("context", context)
        LogUtils.log(gson.toJson(jsonObject))
        // The path, content type and JSON body are handed to the socket; nothing is sent when
        // client is null.
        client?.sendText("speech.config", "application/json", gson.toJson(jsonObject))
    }
    /**
     * Sets isRecognizing and shouldContinue first, so sendAudio calls that arrive while the socket
     * is still connecting are accepted and buffered. The rest of the per-session state is then
     * reset: segments, turn flag, pause flag, queue, sender flags and counters.
     */
    fun startRecognition() {
        if (isRecognizing) {
            LogUtils.logWithTag("Already recognizing", TAG)
            return
        }
        isRecognizing = true
        shouldContinue = true
        recognizedSegments.clear()
        isFirstTurn = true  // 重置第一次 turn 标记
        // Sending starts unpaused, but runSender still waits until the new socket reports
        // connected.
        isSendingPaused.set(false)
        // 清空音频缓冲队列
        audioQueue.clear()
        // 重置发送线程状态
        resetSenderState()
        // 重置统计并初始化CRC32
        synchronized(this) {
            // Reset under the same lock that sendAudio and runSender hold when updating these
            // values.
            inputCrc.reset()
            totalInputBytes = 0
            outputCrc.reset()
            totalOutputBytes = 0
        }
        // 建立 WebSocket 连接
        val url = buildUrl()
        Log.d(TAG, "Connecting to: $url")
        LogUtils.log("Languages: $supportedLanguages, Language Detection: $enableLanguageIdentification, Mode: ${languageIdMode.name}")
        connect(url)
    }
    fun clearSegments() {
        // Only empties the kept final phrases; startRecognition clears them as well.
        recognizedSegments.clear()
    }
    /**
     * Builds the speech.context body: conversation phrase detection, interim and final result
     * output, and one audio stream keyed "1" with a null value.
     */
    private fun sendSpeechContext(includeLanguageId: Boolean) {
        LogUtils.log("sendSpeechContext")
        val jsonObject = JsonObject()
        // 先构造 phraseDetection
        val pd = JsonObject().apply {
            addProperty("mode", "Conversation")
            // onSuccess
            add("onSuccess", JsonObject().apply {
                addProperty("action", "None")
            })
            // onInterim
            add("onInterim", JsonObject().apply {
                addProperty("action", "None")
            })
        }
        jsonObject.add("phraseDetection", pd)
        // The languageId block is added only when the caller asks for it, identification is
        // enabled and more than one language is set. With listOf("en-US") the context has no
        // languageId, and buildUrl picks that language's recognition URL instead.
        if (includeLanguageId && enableLanguageIdentification && supportedLanguages.size > 1) {
            // languageId 配置
            val langArray = JsonArray().apply {
                supportedLanguages.forEach { add(it) }
            }
            val languageId = JsonObject().apply {
                add("languages", langArray)
                add("onSuccess", JsonObject().apply {
                    addProperty("action", "Recognize")
                })
                add("onUnknown", JsonObject().apply {
                    addProperty("action", "None")
                })
                // 根据语言标识模式设置 mode 与 priority
                val modeValue = when (languageIdMode) {
                    // Continuous maps to DetectContinuous with PrioritizeLatency, and AtStart maps
                    // to DetectAtAudioStart with PrioritizeAccuracy. These when expressions must
                    // cover every mode, so a new mode needs values here and in buildUrl.
                    SpeechConfig2.LanguageDetectionMode.Continuous -> "DetectContinuous"
                    SpeechConfig2.LanguageDetectionMode.AtStart -> "DetectAtAudioStart"
                }
                val priorityValue = when (languageIdMode) {
                    SpeechConfig2.LanguageDetectionMode.Continuous -> "PrioritizeLatency"
                    SpeechConfig2.LanguageDetectionMode.AtStart -> "PrioritizeAccuracy"
                }
                addProperty("mode", modeValue)
                addProperty("priority", priorityValue)
            }
            jsonObject.add("languageId", languageId)
        }
        // 输出配置
        val phraseOutput = JsonObject().apply {
            add("interimResults", JsonObject().apply {
                addProperty("resultType", "Auto")
            })
            add("phraseResults", JsonObject().apply {
                addProperty("resultType", "Always")
            })
        }
        jsonObject.add("phraseOutput", phraseOutput)
        // 音频流
        jsonObject.add("audio", JsonObject().apply {
            add("streams", JsonObject().apply {
                add("1", JsonNull.INSTANCE)
            })
        })
        Log.d(TAG, "Sending speech.context: ${gson.toJson(jsonObject)}")
        LogUtils.logWithTag("Sending speech.context: ${gson.toJson(jsonObject)}", TAG)
        // Sent from onOpen, and again from the turn.end handler for turns after the first.
        client?.sendText("speech.context", "application/json", gson.toJson(jsonObject))
    }
    /**
     * 设置支持的语言列表（多语言识别时使用）
     * 必须在开始识别前调用此方法
     * 
     * @param languages 支持的语言列表，例如: listOf("zh-CN", "en-US")
     */
    fun setLanguages(languages: List<String>) {
        // Identification is derived from the list size: one language turns it off, two or more
        // turn it on. The change takes effect at the next buildUrl or sendSpeechContext call.
        supportedLanguages = languages
        enableLanguageIdentification = languages.size > 1
    }
    
    /**
     * 设置语言标识模式
     */
    fun setLanguageIdMode(mode: SpeechConfig2.LanguageDetectionMode) {
        // Read by buildUrl and sendSpeechContext, so a change mid-session reaches the server at
        // the next reconnect or at the speech.context sent on turn.end.
        languageIdMode = mode
        LogUtils.logWithTag("Language ID mode set to: ${mode.name}", TAG)
    }
    
    /**
     * 音频发送线程：从队列中取出音频数据并发送
     * 使用循环缓冲区，每次最多发送3200字节
     */
    private fun runSender() {
        // Runs on the AudioSender-FIFO thread. While disconnected or paused it sleeps 50 ms
        // without touching the queue, so audio arriving between turn.end and turn.start stays in
        // audioQueue in arrival order.
        Log.d(TAG, "Sender thread started (FIFO, max chunk size: $MAX_AUDIO_CHUNK_SIZE)")
        // 循环缓冲区：累积音频数据直到达到3200字节
        var circularBuffer = byteArrayOf()
        // Captured only from an item taken while the local buffer is empty and sent with the next
        // full frame. It is then cleared, so later frames carry a null content type.
        var currentContentType: String? = null
        
        // stopRecognition does not clear isRecognizing. This loop keeps running until onError or
        // onClosed clears it, or until senderRunning or shouldContinue is cleared.
        while (senderRunning && isRecognizing && shouldContinue) {
            val isConnected = client?.isConnected == true
            val isPaused = isSendingPaused.get()
            if (!isConnected || isPaused) {
                Thread.sleep(50)
                continue
            }
            
            // 从队列中取出音频数据并累积到循环缓冲区
            val item = audioQueue.poll(100, java.util.concurrent.TimeUnit.MILLISECONDS)
            // poll waits at most 100 ms, so the loop rechecks its flags at least that often even
            // when no audio arrives.
            if (item != null) {
                val chunk = item.first
                // 如果缓冲区为空，记录第一块数据的 contentType
                if (circularBuffer.isEmpty() && item.second != null) {
                    currentContentType = item.second
                }
                // 累积数据到循环缓冲区
                circularBuffer += chunk
                Log.d(TAG, "Accumulated ${chunk.size} bytes, local buffer size: ${circularBuffer.size}")
            }

            // 当缓冲区达到或超过3200字节时，发送3200字节
            while (circularBuffer.size >= MAX_AUDIO_CHUNK_SIZE) {
                // 取出前3200字节
                val chunkToSend = circularBuffer.copyOfRange(0, MAX_AUDIO_CHUNK_SIZE)
                // 移除已发送的数据
                circularBuffer = circularBuffer.copyOfRange(MAX_AUDIO_CHUNK_SIZE, circularBuffer.size)
                // 发送3200字节
                try {
                    // Example: items of 1280 bytes fill the buffer to 1280, 2560, then 3840 bytes;
                    // the inner loop then sends one 3200-byte frame and keeps 640 bytes for the
                    // next item.
                    client?.sendBinary("audio", currentContentType, chunkToSend)
                    currentContentType = null // 后续数据不需要 contentType
                    Log.d(TAG, "Sent $MAX_AUDIO_CHUNK_SIZE bytes, remaining buffer: ${circularBuffer.size}")
                    // 更新输出CRC和字节数（用于调试）
                    synchronized(this) {
                        // A checkpoint is logged when totalOutputBytes is a multiple of 10000 or
                        // equals totalInputBytes. With only 3200-byte frames, the first multiple
                        // is 80000 bytes, after 25 frames.
                        outputCrc.update(chunkToSend)
                        totalOutputBytes += chunkToSend.size
                        // 每发送10000字节或收发字节数一致时记录一次CRC检查点
                        if (totalOutputBytes % 10000 == 0L || totalOutputBytes == totalInputBytes) {
                            Log.d(TAG,
                                "CRC Check - Input: CRC=${inputCrc.value}, Bytes=$totalInputBytes | Output: CRC=${outputCrc.value}, Bytes=$totalOutputBytes")
                        }
                    }
                } catch (e: Exception) {
                    // A failed frame is only logged and not retried; its bytes are already gone
                    // from the local buffer and are not added to the output totals.
                    Log.e(TAG, "Send audio failed", e)
                }
            }
        }
        // 线程退出时，发送循环缓冲区中剩余的数据（即使不足3200字节）
        if (circularBuffer.isNotEmpty()) {
            val isConnected = client?.isConnected == true
            if (isConnected) {
                try {
                    client?.sendBinary("audio", currentContentType, circularBuffer)
                    Log.d(TAG, "Sent remaining ${circularBuffer.size} bytes before thread exit")
                    // 更新输出CRC和字节数（用于调试）
                    synchronized(this) {
                        outputCrc.update(circularBuffer)
                        totalOutputBytes += circularBuffer.size
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Send remaining audio failed", e)
                }
            }
        }
        // Cleared on exit so a later startSender starts a new thread instead of relying on this
        // one.
        senderRunning = false
        Log.d(TAG, "Sender thread stopped")
    }
    /**
     * 构建 WebSocket URL
     */
    private fun buildUrl(): String {
        // 如果启用语言检测且支持多种语言
        if (enableLanguageIdentification && supportedLanguages.size > 1) {
            // 根据语言标识模式选择URL
            return when (languageIdMode) {
                // Continuous detection uses the universal endpoint, while AtStart uses the
                // recognition endpoint for the first listed language.
                SpeechConfig2.LanguageDetectionMode.Continuous -> SpeechConfig2.buildUniversalUrl()
                SpeechConfig2.LanguageDetectionMode.AtStart -> SpeechConfig2.buildRecognitionUrl(supportedLanguages.firstOrNull() ?: "zh-CN")
            }
        } else {
            // Single-language path: the first language, or "zh-CN" when the list is empty.
            return SpeechConfig2.buildRecognitionUrl(supportedLanguages.firstOrNull() ?: "zh-CN")
        }
    }
    /**
     * Each connection gets a new SpeechWebSocket, whose listener routes every socket event back
     * into this class.
     */
    private fun connect(url: String) {
        // 创建 WebSocket 连接
        client = SpeechWebSocket(
            url = url,
            subscriptionKey = "YOUR_SUBSCRIPTION_KEY",
            listener = object : SpeechWebSocket.SpeechListener {
                // Audio is not sent here; the sender runs only once the socket reports connected
                // and sending is not paused.
                override fun onOpen() {
                    LogUtils.log("WebSocket connected, sending config...")
                    // 发送初始配置
                    sendSpeechConfig()
                    // 发送 speech.context
                    sendSpeechContext(true)
                    // 通知监听器连接已打开
                    HandlerUtils.post(mainHandler) {
                        listener.onConnected()
                    }
                }

                override fun onMessage(path: String, headers: Map<String, String>, body: String?, bytes: ByteArray?) {
                    // The binary payload is not passed on; handleMessage uses only the path, text
                    // body and headers.
                    handleMessage(path, body, headers)
                }

                override fun onError(error: String) {
                    Log.e(TAG, "WebSocket error: $error")
                    LogUtils.log("WebSocket error: $error")
                    // 连续识别模式下，尝试重连
                    if (shouldContinue && isRecognizing) {
                        // The flags are checked again when the delayed task runs, so a
                        // stopRecognition within the 1000 ms gap cancels the reconnect.
                        Log.d(TAG, "Error occurred, attempting to reconnect...")
                        LogUtils.log("Error occurred, attempting to reconnect...")
                        HandlerUtils.postDelayed(mainHandler, {
                            if (shouldContinue && isRecognizing) {
                                connect(buildUrl())
                            }
                        }, INITIAL_RECONNECT_DELAY_MS)
                    } else {
                        // Clearing isRecognizing ends the sender loop and lets startRecognition
                        // run again.
                        isRecognizing = false
                        HandlerUtils.post(mainHandler) {
                            listener.onError(error)
                        }
                    }
                }

                override fun onClosed(code: Int, reason: String) {
                    LogUtils.log("WebSocket disconnected: $code - $reason")
                    // 连续识别模式下，重新连接
                    if (shouldContinue && isRecognizing) {
                        LogUtils.log("Reconnecting for continuous recognition...")
                        // The reconnect uses a URL rebuilt from the current language settings, so
                        // setLanguages or setLanguageIdMode changes apply on reconnect.
                        HandlerUtils.postDelayed(mainHandler, {
                            if (shouldContinue && isRecognizing) {
                                connect(buildUrl())
                            }
                        }, RESTART_DELAY_MS)
                    } else {
                        // When shouldContinue is false, as after stopRecognition, the session ends
                        // here and onDisconnected is posted.
                        isRecognizing = false
                        HandlerUtils.post(mainHandler) {
                            listener.onDisconnected()
                        }
                    }
                }
            }
        )
        client?.connect()
    }
    /**
     * 发送音频数据到服务端
     * 数据不会立即发送，而是先缓冲到队列中
     * 发送线程会自动控制发送时机（当 turn 开始后才立即发送）
     */
    fun sendAudio(audioData: ByteArray, contentType: String?) {
        // Rejects audio before startRecognition and after stopRecognition. Accepted chunks enter
        // the input CRC and byte total before any overflow drop, so a chunk discarded later still
        // counts as input.
        if (!isRecognizing || !shouldContinue) {
            Log.w(TAG, "Cannot send audio: not recognizing")
            LogUtils.log("Cannot send audio: not recognizing")
            return
        }
        // 统计入队：更新CRC32并累计字节数
        synchronized(this) {
            inputCrc.update(audioData)
            totalInputBytes += audioData.size
        }
        // 如果缓冲区已满，丢弃最旧的一块数据（避免内存溢出）
        val currentSize = audioQueue.size
        // At 10000 queued chunks the oldest is removed before the new one is added, so a long
        // pause drops the start of the buffered speech rather than the newest audio.
        if (currentSize >= maxQueueSize) {
            val oldest = audioQueue.poll()
            Log.w(TAG, "Audio buffer full ($maxQueueSize), dropping oldest chunk (size: ${oldest?.first?.size ?: 0} bytes)")
        }
        // 将音频数据放入缓冲队列（使用副本避免引用问题）
        val audioCopy = audioData.copyOf()
        // The copy lets the caller reuse its array; the queue is created without a capacity, so
        // offer does not reject the chunk.
        audioQueue.offer(Pair(audioCopy, contentType))
        val newSize = audioQueue.size
        Log.d(TAG, "Buffered audio data (buffer size: $newSize)")
        LogUtils.log("Buffered audio data (buffer size: $newSize)")
        // 发送线程会自动检测缓冲区数据并决定是否发送
        // 确保发送线程正在运行（如果未暂停且连接正常）
        val isConnected = client?.isConnected == true
        val isPaused = isSendingPaused.get()
        // While paused or disconnected, chunks just wait; turn.start later calls
        // startSenderIfReady.
        if (isConnected && !isPaused) {
            startSender()
        }
    }
    
    /**
     * With allowWhenPaused true the pause flag is ignored, but a connected client is still
     * required.
     */
    private fun startSenderIfReady(allowWhenPaused: Boolean) {
        if (!allowWhenPaused && isSendingPaused.get()) return
        if (client?.isConnected == true) {
            startSender()
        }
    }
    /**
     * lowercase() makes path matching case-insensitive. Bodies are parsed with Gson as JSON
     * objects, and parse failures are caught and logged.
     */
    private fun handleMessage(path: String, body: String?, headers: Map<String, String>?) {
        when (path.lowercase()) {
            "turn.start" -> {
                Log.d(TAG, "Turn started - new recognition turn begins")
                LogUtils.logWithTag("Turn started - new recognition turn begins", TAG)
                // 从 headers 中获取新的 request ID
                val newRequestId = headers?.get("x-requestid") ?: headers?.get("X-RequestId")
                // The request id is read under either header spelling and copied into the client
                // only when it differs from the current one.
                if (newRequestId != null) {
                    val currentRequestId = client?.getRequestId()
                    if (newRequestId != currentRequestId) {
                        Log.d(TAG, "Server returned different request ID: $newRequestId (current: $currentRequestId), replacing...")
                        LogUtils.log("Server returned different request ID: $newRequestId (current: $currentRequestId), replacing...")
                        client?.setRequestId(newRequestId)
                    } else {
                        Log.d(TAG, "Request ID matches: $newRequestId")
                    }
                }
                // 解除发送暂停，恢复发送音频
                isSendingPaused.set(false)
                // 尝试启动发送线程
                startSenderIfReady(allowWhenPaused = true)
                // isFirstTurn is cleared on the first turn.start, so both branches only log;
                // turn.start never sends speech.context.
                if (isFirstTurn) {
                    // 第一次 turn：不需要重新发送 speech.context，只需同步 Request ID
                    // speech.context 已在 WebSocket 连接成功时发送过了
                    Log.d(TAG, "First turn: Request ID synchronized (speech.context already sent during connection)")
                    LogUtils.log("First turn: Request ID synchronized (speech.context already sent during connection)")
                    isFirstTurn = false
                } else {
                    // 后续 turn：不需要重新发送 speech.context
                    Log.d(TAG, "Subsequent turn: Request ID synchronized, ready for recognition")
                    LogUtils.log("Subsequent turn: Request ID synchronized, ready for recognition")
                }
            }
            "speech.hypothesis" -> {
                if (body != null) {
                    try {
                        val jsonResponse = gson.fromJson(body, JsonObject::class.java)
                        // A missing Text gives an empty string and a missing PrimaryLanguage gives
                        // a null language.
                        val hypothesisText = jsonResponse.get("Text")?.asString ?: ""
                        val language = jsonResponse.get("PrimaryLanguage")?.asJsonObject?.get("Language")?.asString
                        Log.d(TAG, "Hypothesis: $hypothesisText (language: $language)")
                        LogUtils.log("Hypothesis: $hypothesisText (language: $language)")
                        HandlerUtils.post(mainHandler) {
                            listener.onHypothesis(hypothesisText, language)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error parsing hypothesis", e)
                    }
                } else {
                    Log.w(TAG, "Received speech.hypothesis with empty body")
                }
            }

            "speech.phrase" -> {
                if (body != null) {
                    try {
                        val jsonResponse = gson.fromJson(body, JsonObject::class.java)
                        // A missing RecognitionStatus becomes an empty string and falls into the
                        // else branch, which only logs.
                        val status = jsonResponse.get("RecognitionStatus")?.asString ?: ""
                        when (status) {
                            "Success" -> {
                                val text = jsonResponse.get("DisplayText")?.asString ?: ""
                                val recognizedLanguage = jsonResponse.get("PrimaryLanguage")
                                    ?.asJsonObject?.get("Language")?.asString
                                Log.d(TAG, "Recognized: $text (language: $recognizedLanguage)")
                                LogUtils.logWithTag("Recognized: $text (language: $recognizedLanguage)", TAG)
                                // Blank results are left out of recognizedSegments but still
                                // passed to onRecognized.
                                if (text.isNotBlank()) {
                                    recognizedSegments.add(RecognizedSegment(text, recognizedLanguage))
                                }
                                
                                HandlerUtils.post(mainHandler) {
                                    listener.onRecognized(text, recognizedLanguage)
                                }
                            }
                            "NoMatch" -> {
                                Log.d(TAG, "No match")
                                HandlerUtils.post(mainHandler) {
                                    listener.onNoMatch()
                                }
                            }
                            "InitialSilenceTimeout",
                            "EndSilenceTimeout" -> {
                                // 静音超时（正常情况）
                                Log.d(TAG, "Silence timeout: $status")
                            }
                            else -> {
                                Log.w(TAG, "Recognition status: $status")
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error parsing phrase", e)
                        e.printStackTrace()
                        LogUtils.logWithTag("Error parsing phrase ${e}", TAG)
                    }
                }
            }
            "speech.enddetected" -> {
                Log.d(TAG, "Speech end detected")
                LogUtils.logWithTag("Speech end detected", TAG)
                HandlerUtils.post(mainHandler) {
                    listener.onSpeechEnd()
                }
            }

            "speech.startdetected" -> {
                Log.d(TAG, "Speech start detected")
                LogUtils.log("Speech start detected")
                HandlerUtils.post(mainHandler) {
                    listener.onSpeechStart()
                }
            }
            "turn.end" -> {
                // 服务端本次 turn 结束，暂停发送并视情况准备下一个 turn
                Log.d(TAG, "Turn ended, shouldContinue: $shouldContinue, isRecognizing: $isRecognizing")
                LogUtils.logWithTag("Turn ended, shouldContinue: $shouldContinue, isRecognizing: $isRecognizing", TAG)
                // 立即暂停发送音频
                pauseSending()
                // pauseSending runs first, so audio arriving after turn.end stays queued whether
                // or not the session continues.
                if (shouldContinue && isRecognizing && client?.isConnected == true) {
                    // 第一次 turn 结束时，跳过发送新的 speech.context（因为已经在连接时发送过了）
                    if (isFirstTurn) {
                        // isFirstTurn is usually already false after the first turn.start, so this
                        // branch runs only when turn.end arrives before any turn.start.
                        Log.d(TAG, "First turn ended: Skipping speech.context (already sent during connection)")
                        isFirstTurn = false  // 标记第一次 turn 已结束
                    } else {
                        // 后续 turn：重置 Request ID，准备下一个 turn
                        Log.d(TAG, "Continuous mode: Preparing for next turn...")
                        // For later turns the client's request id is reset and a new
                        // speech.context is sent; audio stays paused until the next turn.start.
                        client?.resetRequestId()
                        // 更新配置（在 turn 结束时，为下一个 turn 发送新的 context）
                        Log.d(TAG, "Sending speech.context for next turn (with languageId)...")
                        sendSpeechContext(true)
                        // 不立即开始发送，等待 turn.start
                    }
                } else {
                    Log.w(TAG, "Not continuing after turn.end: shouldContinue=$shouldContinue, isRecognizing=$isRecognizing, connected=${client?.isConnected}")
                    LogUtils.logWithTag("Not continuing after turn.end: shouldContinue=$shouldContinue, isRecognizing=$isRecognizing, connected=${client?.isConnected}", TAG)
                }
            }
            else -> {
                // Any other path is logged with its body and otherwise ignored.
                Log.d(TAG, "Unknown message path: $path, body: $body")
                LogUtils.logWithTag("Unknown message path: $path, body: $body", TAG)
            }
        }
    }

    /**
     * Every call from this class is posted with mainHandler. onError and onDisconnected are posted
     * only when the session ends, not when it reconnects.
     */
    interface SpeechListener {
        fun onConnected()
        fun onHypothesis(text: String, language: String?)
        fun onRecognized(text: String, language: String?)
        fun onNoMatch()
        fun onError(error: String)
        fun onDisconnected()
        fun onSpeechEnd()
        fun onSpeechStart()
    }
}
