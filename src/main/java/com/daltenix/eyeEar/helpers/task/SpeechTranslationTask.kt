/*
 * Runs one streamed speech-translation session. launchStartJob opens a usage report, a TTS queue
 * and a continuous Microsoft recognizer that reads from a push stream. writeAudio feeds PCM into
 * that stream until a chunk flagged as finishing calls stopRecognizer. Partial and final
 * recognition events become small JSON strings, which handleAsrResult parses and hands to
 * translateSegment; its async callback emits results and queues TTS for final sentences. Threads
 * share pendingTranslations (final-sentence translations still in flight) and the stop flags,
 * while STOPPING and FINISHED make the stop job and onFinish run once, whichever finishing path
 * gets there first.
 */
package com.daltenix.eyeEar.helpers.task

import com.daltenix.ctc.helper.speech.MsSpeechSession
import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.SimultaneousInterpretationStreamtrans
import com.daltenix.eyeEar.data.TranslateBody
import com.daltenix.eyeEar.helpers.SpeechTranslationHelper
import com.daltenix.eyeEar.utils.LogUtils
import com.daltenix.eyeEar.utils.ReportHelper
import com.daltenix.eyeEar.utils.ServiceType
import com.google.gson.JsonParser
import com.microsoft.cognitiveservices.speech.PropertyId
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SessionEventArgs
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognitionCanceledEventArgs
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 同声传译任务
 *
 * 音频写入微软语音识别 SDK，识别结果经翻译接口翻译后通过回调返回，
 * 句尾识别结果翻译完成后加入 TTS 队列合成目标语言语音，并上报用量数据。
 *
 * 音频流管道：
 * 麦克风 PCM → writeAudio(音频数据) → MS SDK PushAudioInputStream
 *   → MS SDK Recognizer 识别中间结果 → recognizing
 *   → MS SDK Recognizer 识别完整句子 → recognized
 */
class SpeechTranslationTask(
    taskId: String,
    private val body: SimultaneousInterpretationStreamtrans,
    /** TTS 音频回调 */
    private val onResultAudioBytes: (ByteArray, String, String, Int) -> Unit,
    /** 翻译结果回调 —— 传递 JSON 格式的结果 */
    private val onNative: (String, String, String, Int) -> Unit,
    /** 翻译完成回调 —— 传递 Map 格式的翻译结果 */
    private val onTranslated: (String, Map<String, String>, String, Int, String) -> Unit,
    /** 会话开启回调 */
    private val onSessionStarted: () -> Unit,
    /** 会话关闭回调 */
    private val onSessionStopped: () -> Unit,
    /** 错误回调 */
    private val onError: (String) -> Unit,
    /** 任务完成回调 */
    private val onFinish: () -> Unit
) : BaseTask(taskId) {

    // ========== 核心组件 ==========
    private var msSession: MsSpeechSession? = null
    /** TTS 任务队列 */
    private var ttsPlayer: com.daltenix.eyeEar.helpers.TtsTaskQueue? = null

    // ========== 状态管理 ==========
    /** 写入音频的字节累计数（用于计算音频时长） */
    private var writeStreamDataByteSize = 0L
    /** 当前识别结果序号（每当识别句子结束时 +1） */
    private var index = 0

    // ========== MS SDK 管理 ==========
    /** 会话标识 ID */
    private var requestId: String = UUID.randomUUID().toString().replace("-", "")
    /** 当前数据上报 reportId */
    private var reportId: String? = null
    /** 最近一次句尾识别结果的上报 ID */
    private var sentenceReportId: String? = null
    /** 标记本次会话是否已停止（stopRecognizer() 后置为 true） */
    @Volatile
    private var isStopped = false

    // ========== Recognizer ==========
    private var recognizer: SpeechRecognizer? = null
    /**
     * Set in startMsRecognizer; until then the safe call in writeAudio writes nothing.
     */
    private var pushStream: PushAudioInputStream? = null
    /**
     * Kept with msSpeechConfig so closeRecognizer can close both alongside the recognizer.
     */
    private var msAudioConfig: AudioConfig? = null
    private var msSpeechConfig: SpeechConfig? = null
    /**
     * Set first thing in stopRecognizer; afterwards stopRecognizer returns at once and writeAudio
     * drops every chunk.
     */
    @Volatile private var isClosed = false

    /** 待完成的句尾翻译数，用于判断是否可以收尾 */
    private val pendingTranslations = java.util.concurrent.atomic.AtomicInteger(0)

    // ========== Scope ==========
    /** 当前任务的协程 Scope，用于管理子协程生命周期 */
    private val stopScope = kotlinx.coroutines.CoroutineScope(Dispatchers.IO + kotlinx.coroutines.SupervisorJob())

    // ========== 单次启动/停止防护 ==========
    private val STOPPING = AtomicBoolean(false)
    /**
     * Flipped only by finishOnce, so onFinish fires at most once across the onIdle hook and the
     * stop job.
     */
    private val FINISHED = AtomicBoolean(false)
    /**
     * Reports audio length in ms from bytes written, assuming 2 bytes per sample at 16000
     * samples/s. Multiplying by 1000 first keeps sub-second precision. For example,
     * 48000 bytes gives 48000000/16000 = 3000, 3000/2 = 1500 ms.
     */
    override fun execute(){
        // 16kHz、16bit 单声道音频时长（毫秒）
        ReportHelper.reportMetrics(reportId?:"", (writeStreamDataByteSize * 1000 / 16000 / 2).toInt(), null, null, null)
        // Once a stop is under way, the stop job runs on stopScope and cancels it in its own finally,
        // so stopScope is left running here to let that wait finish.
        if(!STOPPING.get()){
            stopScope.cancel()
        }
    }

    /**
     * 释放资源
     */
    private fun releaseResources() {
        // Sends the duration metric under reportId and cancels stopScope unless a stop job owns
        // it.
        execute()
        cancel()
    }

    /**
     * 检查海外同传配置是否为空
     */
    fun isConfigEmpty(): Boolean {
        // A true result makes startStream report an error and return early.
        return AppConfig.get().getKeyResult().overseasConfig.isEmpty()
    }

    /** 回调只发一次，多入口同时触发也只会执行一次 */
    private fun finishOnce() {
        // compareAndSet lets exactly one caller through even when onIdle and the stop job's
        // finally race.
        if (FINISHED.compareAndSet(false, true)) onFinish()
    }

    /** 关闭识别器及其音频、语音配置 */
    private fun closeRecognizer() {
        // Each close is wrapped separately so a throwing close does not skip the rest; nulling the
        // fields makes a second call a no-op.
        runCatching { recognizer?.close() }; recognizer = null
        runCatching { msAudioConfig?.close() }; msAudioConfig = null
        runCatching { msSpeechConfig?.close() }; msSpeechConfig = null
    }

    /**
     * 初始化流式同声传译会话
     * 初始化上报、TTS 队列、MS SDK 会话
     */
    private fun startStream() {
        // 检查配置信息是否为空
        val status = isConfigEmpty()
        LogUtils.logInfo("startSimultaneousInterpretationByStream: status = $status")
        // On empty config no report id, TTS queue or session is created here, and reportId stays
        // null, so execute reports under an empty id.
        if (status) {
            onError("配置信息为空")
            return
        }
        // 初始化会话上报
        val result = AppConfig.get().getKeyResult()
        // This id is the one execute later uses to report the total audio duration.
        reportId = ReportHelper.startReport(
            requestId,
            ServiceType.FaceToFaceTranslation.name,
            result,
            "",
            result.overseasConfig.ak,
            com.daltenix.eyeEar.utils.ApiSettings.ApiKeyProvider.getApiKey()
        )
        // 创建 TTS 任务队列
        ttsPlayer = com.daltenix.eyeEar.helpers.TtsTaskQueue(
            kotlinx.coroutines.CoroutineScope(Dispatchers.IO + kotlinx.coroutines.Job())
        )
        // Runs when the queue goes idle; finishing needs both the stop flag and zero pending
        // translations, otherwise a sentence still being translated when the last audio played
        // would lose its TTS.
        ttsPlayer!!.onIdle = {
            // 每句播完后检查：已停止识别 且 翻译全部完成 → 收尾
            if (isStopped && pendingTranslations.get() == 0) {
                ttsPlayer?.drainChannel()
                ttsPlayer?.shutdown()
                finishOnce()
            }
        }
        msSession = MsSpeechSession()
    }

    /**
     * 启动任务（内部封装）
     */
    fun launchStartJob() {
        // Any exception from either step reports its message, then closes the recognizer and
        // releases resources; the callback gets an empty string when the exception has no message.
        scope.launch {
            try {
                startStream()
                startMsRecognizer()
            } catch (e: Exception) {
                onError(e.message?:"")
                closeRecognizer()
                releaseResources()
            }
        }
    }

    /**
     * 结束任务（内部封装）
     */
    fun launchStopJob() {
        // Only the first caller launches the job; setting STOPPING also keeps execute from
        // cancelling stopScope under it.
        if (!STOPPING.compareAndSet(false, true)) return
        stopScope.launch {
            try {
                // 先等待 1.5s，再等待待完成的翻译（最多 5s）
                kotlinx.coroutines.delay(1500)
                // Counts milliseconds waited; the loop stops at 5000 ms (25 rounds of 200 ms) even
                // if translations are still pending.
                var translated = 0
                while (pendingTranslations.get() > 0 && translated < 5000) {
                    kotlinx.coroutines.delay(200); translated += 200
                }
                // 等待 TTS 队列播完（最多 15s）
                var ticks = 0
                // Worst case the job waits 1.5 s plus 5 s plus 15 s, that is 21.5 s, before
                // cleanup.
                while (ttsPlayer?.isIdle() != true && ticks < 15000) {
                    kotlinx.coroutines.delay(200); ticks += 200
                }
            } finally {
                // The finally also runs if stopScope is cancelled during a delay, so the
                // recognizer is still closed and onFinish still fires; cancelling stopScope comes
                // last because this job runs inside it.
                closeRecognizer()
                ttsPlayer?.shutdown()
                finishOnce()
                stopScope.cancel()
            }
        }
    }

    // ================================================================
    //  微软语音识别 SDK 流式识别
    //  音频管道：麦克风 PCM → PushAudioInputStream → recognizing/recognized
    // ================================================================

    private fun startMsRecognizer() {
        // Fires before the SDK session starts; the SDK's own sessionStarted event only logs.
        onSessionStarted()
        LogUtils.logInfo("startMsSpeechRecognizer: from=${body.from}, to=${body.to}")

        val overseas = AppConfig.get().getKeyResult().overseasConfig
        // Takes the overseas ak as the subscription key and sn as the service region.
        val speechConfig = SpeechConfig.fromSubscription(overseas.ak, overseas.sn)
        // 500 ms of silence ends a segment, which produces a recognized event and so a final
        // sentence.
        speechConfig.setProperty(PropertyId.Speech_SegmentationSilenceTimeoutMs, "500")
        speechConfig.setProperty(
            PropertyId.SpeechServiceResponse_PostProcessingOption,
            "TrueText"
        )
        // 通过 Language 获取完整语言代码，取不到时使用原始代码
        val lang = com.daltenix.eyeEar.data.Language.of(body.from)
        // Language.of may return null, in which case the raw from code goes to the SDK unchanged.
        speechConfig.speechRecognitionLanguage = lang?.fullCode ?: body.from

        // Created without a format argument, so the SDK's default 16 kHz 16-bit mono PCM applies,
        // which is what execute's duration formula assumes.
        pushStream = PushAudioInputStream.createPushStream()
        val audioConfig = AudioConfig.fromStreamInput(pushStream)
        msSpeechConfig = speechConfig
        msAudioConfig = audioConfig
        // Listeners are attached before continuous recognition starts, so no early events are
        // missed.
        recognizer = SpeechRecognizer(speechConfig, audioConfig).apply {
            sessionStarted.addEventListener { s, e -> onSessionStartedEvent(s, e) }
            recognizing.addEventListener { s, e -> onRecognizing(s, e) }
            recognized.addEventListener { s, e -> onRecognized(s, e) }
            canceled.addEventListener { s, e -> onCanceled(s, e) }
            sessionStopped.addEventListener { s, e -> onSessionStoppedEvent(s, e) }
        }
        // The returned future is not awaited; later failures arrive through the canceled event.
        recognizer?.startContinuousRecognitionAsync()
    }

    fun stopRecognizer() {
        // isStopped is set before the stream closes, so an onIdle check after this point can
        // already finish the task.
        if (isClosed) return; isClosed = true; isStopped = true
        //停止流
        pushStream?.close()
        //停止语音分析识别
        recognizer?.stopContinuousRecognitionAsync()
        // 回调会话关闭方法
        onSessionStopped()
        // 后置处理
        launchStopJob()
    }

    private fun onSessionStartedEvent(s: Any, e: SessionEventArgs) {
        LogUtils.logInfo("MS SDK Session Started")
    }
    private fun onSessionStoppedEvent(s: Any, e: SessionEventArgs) {
        LogUtils.logInfo("MS SDK ASR sessionStopped")
    }
    /**
     * Partial results reuse the current index without advancing it, so they share their number
     * with the final result that follows.
     */
    private fun onRecognizing(s: Any, e: SpeechRecognitionEventArgs) {
        val text = e.result.text
        if (text?.isNotEmpty() == true) {
            handleAsrResult(buildAsrJson(text, "1", index, e.result.offset.toLong(), e.result.duration.toLong()))
        }
    }
    private fun onRecognized(s: Any, e: SpeechRecognitionEventArgs) {
        // Results with any other reason, such as no match, produce no output.
        if (e.result.reason == ResultReason.RecognizedSpeech) {
            val text = e.result.text
            if (text?.isNotEmpty() == true) {
                handleAsrResult(buildAsrJson(text, "0", index, e.result.offset.toLong(), e.result.duration.toLong()))
            }
        }
    }
    private fun onCanceled(s: Any, e: SpeechRecognitionCanceledEventArgs) {
        // Cancellation is logged; an error cancellation also calls onError, but does not stop the task.
        val cd = com.microsoft.cognitiveservices.speech.CancellationDetails.fromResult(e.result)
        LogUtils.logInfo("MS SDK ASR canceled: code=${cd.errorCode}, reason=${cd.reason}, detail=${cd.errorDetails}")
        // Only error cancellations reach onError; end-of-stream cancellations are just logged.
        if (cd.reason == com.microsoft.cognitiveservices.speech.CancellationReason.Error) onError(cd.errorDetails ?: "")
    }

    // ================================================================
    //  ASR 结果处理 + 翻译接口
    // ================================================================

    fun handleAsrResult(jsonStr: String) {
        // The JSON built by buildAsrJson is parsed back here; a missing text or status returns
        // silently, and parse errors are only logged.
        try {
            val json = JsonParser.parseString(jsonStr).asJsonObject
            val text = json.get("text")?.asString ?: return
            val status = json.get("status")?.asString ?: return
            val idx = json.get("index")?.asInt ?: 0
            val offset = json.get("offset")?.asLong ?: 0L
            val duration = json.get("duration")?.asLong ?: 0L
            val channel = json.get("channel")?.asInt ?: 0
            if (text.isBlank()) return

            // Partial text is translated for display only, with no TTS and no pending count.
            if (status == "1") translateSegment(text, "TranslatingSpeech", index, false, offset, duration, channel)
            else if (status == "0") {
                // Post-increment: with index at 3 this sentence gets 3 and later partials get 4.
                val i = index++
                sentenceReportId = ReportHelper.startReport(
                    requestId,
                    ServiceType.Tts.name,
                    AppConfig.get().getKeyResult(),
                    null,
                    AppConfig.get().getKeyResult().overseasConfig.ak,
                    com.daltenix.eyeEar.utils.ApiSettings.ApiKeyProvider.getApiKey()
                )
                translateSegment(text, "TranslatedSpeech", i, true, offset, duration, channel)
            }
        } catch (e: Exception) {
            LogUtils.logInfo("handleAsrResult error: ${e.message}")
        }
    }

    /**
     * 构建同声传译结果 JSON
     * 格式：
     * {
     * "resultId": "xxxx",          // 唯一资源ID
     * "reason": "TranslatedSpeech", // TranslatedSpeech=句子翻译完成,TranslatingSpeech=正在翻译中
     * "channel": 0,                 //channel 转写通道号。0 表示第一路音频，1 表示第二路音频，以此类推
     * "offset": 12345,              // 结果在音频流中起始位置
     * "duration": 12345,            // 结果时长
     * "translations": {lang:text},  // 各语言翻译结果
     * "text": "XXXX"                 // 原文语句
     * }
     */
    private fun buildResultJson(text: String, status: String, translations: Map<String, String>, offset: Long, duration: Long, channel: Int): String {
        // A fresh id on every call, so successive partials of one sentence carry different
        // resultIds.
        val resultId = UUID.randomUUID().toString().replace("-", "")
        val json = com.google.gson.JsonObject()
        val transJson = com.google.gson.JsonObject()
        for ((k, v) in translations) transJson.addProperty(k, v)
        json.add("translations",transJson )
        json.addProperty("channel", channel)
        json.addProperty("duration", duration)
        json.addProperty("offset", offset)
        json.addProperty("reason", status)

        json.addProperty("resultId", resultId)
        json.addProperty("text", text)
        return json.toString()
    }

    /**
     * 异步翻译 ASR 分割的文本段
     *
     * isTranslateToTts=true → 翻译完成后自动加入 TTS 队列
     */
    fun translateSegment(
        text: String,
        status: String,
        i: Int,
        isTranslateToTts: Boolean,
        offset: Long,
        duration: Long,
        channel: Int
    ) {
        // Read before the local body below shadows the constructor property.
        val to = body.to
        val body = TranslateBody(text, null , to)
        //为待翻译的任务计数
        if (isTranslateToTts) pendingTranslations.incrementAndGet()
        // Captured now because the next final sentence overwrites sentenceReportId before this
        // callback may run.
        val segmentReportId = sentenceReportId
        SpeechTranslationHelper.get().translateAsync(body) { result ->
            try {
                // A blank result or one containing the substring "error" anywhere is treated as a
                // failure and only logged.
                if (result.isNotBlank() && !result.contains("error")) {
                    //原始识别结果回调（用于抛出去-为日志准备数据）
                    val translateMap = mapOf(to to result)
                    val resultJson = buildResultJson(text, status, translateMap, offset, duration, channel)
                    // The same index i goes to both callbacks, so a caller can match the JSON and
                    // map forms of one segment.
                    onNative(status, resultJson, taskId, i)
                    //回调识别结果
                    onTranslated(status, translateMap, taskId, i, text)
                    //如果为识别结束后，进行TTS语音合成
                    if (isTranslateToTts) {
                        com.daltenix.eyeEar.utils.LogUtils.logInfo("开始tts")
                        sendTts(result, i)
                        // Reports the translated text length in characters under the report id
                        // captured for this sentence.
                        ReportHelper.reportMetrics(segmentReportId?:"", null, result.length, null, null)
                    }
                } else {
                    com.daltenix.eyeEar.utils.LogUtils.logInfo("translateByMicrosoft failed: $result")
                }
            } finally {
                // The finally lowers the count even if a callback throws, so the stop job and
                // onIdle are not left waiting.
                if (isTranslateToTts) pendingTranslations.decrementAndGet()
            }
        }
    }

    /** 将翻译后文本转为 TTS 任务并加入队列合成语音 */
    private fun sendTts(text: String, i: Int) {
        LogUtils.logInfo("tts语言：${body.to}")
        // When ttsPlayer is null, nothing is enqueued and no audio is produced.
        ttsPlayer?.enqueue(
            com.daltenix.eyeEar.data.TtsOverseaTask(
                body.to, text, taskId, i, onResultAudioBytes
            )
        )
    }

    /**
     * 构建ASR识别结果 JSON
     * 格式：
     * {
     *   "text": "你好",  // 语音识别结果文本
     *   "status": "1",    // 状态：1=正在识别，0=识别完成
     *   "index": 1,     // 序号从0自增
     *   "offset": 17400000, // 段落在源音频中的偏移量，即 result.offset
     *   "duration": 10400000, // 段落时长，即 result.duration
     *   "channel": 0
     * }
     */
    fun buildAsrJson(text: String, status: String, index: Int, offset: Long, duration: Long): String {
        val json = com.google.gson.JsonObject()
        json.addProperty("text", text)
        json.addProperty("status", status)
        json.addProperty("index", index)
        json.addProperty("offset", offset)
        json.addProperty("duration", duration)
        // Channel is fixed at 0 because the recognizer reads a single stream.
        json.addProperty("channel", 0)
        return json.toString()
    }

    /** 写入音频（麦克风 PCM → PushAudioInputStream → 微软 SDK 识别引擎） */
    fun writeAudio(data: ByteArray, isFinish: Boolean) {
        // Chunks arriving after stopRecognizer are ignored.
        if (isClosed) return
        LogUtils.logInfo("writeByMsSdk data Size: ${data.size}, isFinish: $isFinish taskId: $taskId")
        try {
            pushStream?.write(data)
            // The byte total feeds execute's duration metric; at 16 kHz 16-bit mono, 32000 bytes
            // is one second.
            writeStreamDataByteSize += data.size
        } catch (e: Exception) {
            LogUtils.logInfo("writeByMsSdk error: ${e.message}")
        }
        // Placed after the write, so the last chunk reaches the stream before it is closed.
        if (isFinish) stopRecognizer()
    }
}
