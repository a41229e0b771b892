/*
 * A singleton that drives speech work through the Speech SDK: continuous recognition, microphone
 * or pushed-audio translation, text-to-speech, and HTTP calls for text translation and image
 * recognition. Callers start a session first and then push audio. pushStreamAudio writes into the
 * translation recognizer's push stream, and pushMicAudio writes through the AudioInputGate of a
 * startSpeechRecognition session. Recognizer events launch handler objects on ioScope. These
 * report results through caller callbacks and queue each translated sentence as a TtsOverseaTask
 * on bufferedSession, which runs on ttsScope. The sentence counter, byte counter and report ids
 * are shared fields, reset at each session start and read by the handlers and stop methods. An
 * init-time consumer forwards items from an unlimited channel to webSocket as START, audio and
 * FINISH frames.
 */
package com.daltenix.eyeEar.helpers

import com.blankj.utilcode.util.GsonUtils
import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.data.AiTextBody
import com.daltenix.eyeEar.data.AiVoiceBody
import com.daltenix.eyeEar.data.AsrSilkyModel
import com.daltenix.eyeEar.data.KeyResult
import com.daltenix.eyeEar.data.Language
import com.daltenix.eyeEar.data.RecognitionImageBody
import com.daltenix.eyeEar.data.SimultaneousInterpretationStreamtrans
import com.daltenix.eyeEar.data.TranslateBody
import com.daltenix.eyeEar.data.TtsOverseaTask
import com.daltenix.eyeEar.net.ApiClient
import com.daltenix.eyeEar.net.MainApi
import com.daltenix.eyeEar.net.TranslateEndpoints
import com.daltenix.eyeEar.utils.ApiSettings
import com.daltenix.eyeEar.utils.LogUtils
import com.daltenix.eyeEar.utils.RecognitionResultFormatter
import com.daltenix.eyeEar.utils.ReportHelper
import com.daltenix.eyeEar.utils.ServiceType
import com.daltenix.eyeEar.utils.removeEmoji
import com.daltenix.tts.ServerSettings
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.microsoft.cognitiveservices.speech.AudioDataStream
import com.microsoft.cognitiveservices.speech.CancellationDetails
import com.microsoft.cognitiveservices.speech.PropertyId
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.SpeechSynthesisCancellationDetails
import com.microsoft.cognitiveservices.speech.SpeechSynthesisOutputFormat
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream
import com.microsoft.cognitiveservices.speech.translation.SpeechTranslationConfig
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionEventArgs
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognizer
import com.microsoft.cognitiveservices.speech.translation.TranslationSynthesisEventArgs
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.util.UUID
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.WebSocket
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * 同声传译辅助类，用于封装同声传译的核心逻辑
 *
 * The holder object gives one instance, created on first get() under JVM class-initialisation
 * locking.
 */
class SpeechTranslationHelper private constructor() {

    companion object {
        fun get() = InstanceHolder.instance
    }

    private object InstanceHolder {
        val instance = SpeechTranslationHelper()
    }

    /**
     * Microphone translation recognizer; startMicInterpretation closes and replaces it, and
     * stopMicInterpretation stops it.
     */
    var interpretationRecognizer: TranslationRecognizer? = null
    /**
     * Runs the recognizer event handlers; a sessionStopped listener completes its Job, and the
     * next start recreates the scope if it is inactive.
     */
    var ioScope: CoroutineScope = CoroutineScope(Dispatchers.IO + Job())
    /**
     * ttsScope is never ended here, so TtsTaskQueue work outlives the session stops that
     * complete ioScope.
     */
    var ttsScope: CoroutineScope = CoroutineScope(Dispatchers.IO + Job())
    /**
     * Queue that the recognized-handlers enqueue TTS tasks into; the microphone path keeps an
     * existing queue while the stream path replaces it at every start.
     */
    var bufferedSession: TtsTaskQueue? = null

    /**
     * Hosts the channel consumer, translateAsync, and the drain-wait and stop jobs; it is not
     * cancelled in this class. The unsynchronised lazy is first touched in init on the
     * constructing thread.
     */
    private val scope by lazy(LazyThreadSafetyMode.NONE) { CoroutineScope(Dispatchers.IO + Job()) }
    /**
     * The unlimited capacity means sends never suspend. In each pair, null bytes mean "send
     * START", and true means "send FINISH after this item".
     */
    private val channel by lazy(LazyThreadSafetyMode.NONE) { Channel<Pair<ByteArray?, Boolean>>(Channel.UNLIMITED) }
    private val client by lazy(LazyThreadSafetyMode.NONE) { ArrayList<Any>() }

    /**
     * The default language tag is "zh-CN".
     */
    var asrModel: AsrSilkyModel = AsrSilkyModel("zh-CN")

    /**
     * The unsynchronised lazy means concurrent first access could build two services.
     */
    val apiClient: MainApi by lazy(LazyThreadSafetyMode.NONE) { ApiServiceProvider.instance() }

    private var webSocket: WebSocket? = null

    var speechConfig: SpeechConfig? = null
    private var speechRecognizer: SpeechRecognizer? = null
    /**
     * Gate of the current startSpeechRecognition session; the sessionStopped listener compares
     * identity against it, so events from an older recognizer do not touch a newer session.
     */
    internal var sessionController: AudioInputGate? = null
    /**
     * Drain-wait coroutine started by pushMicAudio; it is cancelled by a new session, by
     * cancelSession, or by the current gate's sessionStopped.
     */
    internal var sessionJob: Job? = null
    private var audioInputStream: PushAudioInputStream? = null

    /**
     * 实时转译
     */
    private var translationConfig: SpeechTranslationConfig? = null
    /**
     * Push stream feeding translationRecognizer; pushStreamAudio writes here, and it is closed and
     * recreated at every stream start.
     */
    private var recordingStream: PushAudioInputStream? = null
    private var translationRecognizer: TranslationRecognizer? = null

    // 上报使用关联
    private var traceId: String? = null
    private var sessionId: String? = null
    /**
     * Report id used by stopStreamInterpretation's duration metric; both startSpeechRecognition
     * and startStreamInterpretation set it, so the last session started wins.
     */
    private var streamSessionId: String? = null
    private var recognitionId: String? = null
    /**
     * Audio byte count for the duration metric; reset by startSpeechRecognition and
     * startStreamInterpretation.
     */
    private var bytesSent: Long = 0
    /**
     * Sentence number attached to callbacks and TTS tasks, reset at stream start.
     * StreamRecognizedHandler takes and increments it under a lock on the helper;
     * MicRecognizedHandler increments it without one.
     */
    private var sequenceIndex: Int = 0

    private var chunkCount: Int = 0

    /**
     * Language source for the START messages built by the channel consumer.
     */
    var defaultAsrModel: AsrSilkyModel = AsrSilkyModel()

    /**
     * Runs for the singleton's whole life and handles items in arrival order. A pair (null, true)
     * sends START and then FINISH; (bytes, false) sends only a binary frame.
     */
    init {
        scope.launch(Dispatchers.IO) {
            for (task in channel) {
                val bytes = task.first
                if (bytes == null) {
                    sendStartMessage(defaultAsrModel)
                } else {
                    sendAudioBytes(bytes)
                }
                if (task.second) {
                    sendFinishMessage()
                }
            }
        }
    }

    /**
     * Always false, so the overseas guards below depend only on isOverseasConfigEmpty.
     */
    fun isNotOverseas(): Boolean = false

    fun isOverseasConfigEmpty(): Boolean = AppConfig.get().keyResult.overseasConfig.isEmpty()

    /**
     * Produces {"type":"FINISH"}.
     */
    fun buildFinishMessage(): String {
        return JSONObject().apply {
            put("type", "FINISH")
        }.toString()
    }

    fun sendFinishMessage() {
        webSocket?.send(buildFinishMessage())
    }

    /**
     * 停止麦克风实时转译
     */
    fun stopMicInterpretation() {
        LogUtils.log("stopSimultaneousInterpretationByMicrophone")
        // ioScope is completed by this recognizer's sessionStopped listener, not here.
        interpretationRecognizer?.stopContinuousRecognitionAsync()
    }

    /**
     * 停止音频流实时转译
     */
    fun stopStreamInterpretation() {
        LogUtils.log("stopSimultaneousInterpretationByStream")
        // Treats the bytes as 16 kHz with 2 bytes per sample, giving milliseconds. Multiplying
        // before dividing keeps part seconds: 48000 bytes (1.5 s) reports 1500, and 30000 bytes
        // reports 937.
        ReportHelper.reportMetrics(streamSessionId ?: "", (bytesSent * 1000 / (16000 * 2)).toInt(), null, null, null)
        // The recognizer is stopped first, and then the TTS queue is drained and shut down;
        // startStreamInterpretation builds a new queue, so the next session does not reuse this
        // one.
        translationRecognizer?.stopContinuousRecognitionAsync()
        bufferedSession?.drainChannel()
        bufferedSession?.shutdown()
    }

    fun stopSpeechRecognizer() {
        if (isNotOverseas() || isOverseasConfigEmpty()) return
        // Failures are printed and swallowed, so the caller gets no signal that stopping failed.
        try {
            speechRecognizer?.stopContinuousRecognitionAsync()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 语音识别
     */
    fun pushStreamAudio(byteArray: ByteArray, last: Boolean) {
        // The safe call drops audio when no stream session exists, but bytesSent still grows and
        // feeds the metric.
        recordingStream?.write(byteArray)
        bytesSent += byteArray.size
        // The final chunk ends the session, so stopStreamInterpretation reports the bytes counted
        // since startStreamInterpretation.
        if (last) {
            stopStreamInterpretation()
        }
    }

    fun pushMicAudio(byteReadSum: ByteArray, last: Boolean) {
        if (isNotOverseas() || isOverseasConfigEmpty()) return
        // Without a gate no startSpeechRecognition session exists, so the chunk is dropped.
        val controller = sessionController ?: return
        // Only chunks for which the gate's write returns true are counted.
        if (controller.write(byteReadSum)) {
            bytesSent += byteReadSum.size
        }
        if (last) {
            // Snapshot taken before closing; the wait loop treats it as the target the recognizer
            // must consume.
            val totalWritten = controller.writer.getBytesWritten()
            // Cancelling the previous wait keeps only one drain loop running.
            sessionJob?.cancel()
            // 等待已写入的音频被识别器读完后再结束会话
            sessionJob = scope.launch {
                var lastConsumed = controller.writer.getBytesConsumed()
                delay(500)
                while (true) {
                    val consumed = controller.writer.getBytesConsumed()
                    when {
                        consumed >= totalWritten -> {
                            controller.finishAll()
                            break
                        }

                        consumed == lastConsumed -> {
                            break
                        }

                        else -> {
                            lastConsumed = consumed
                            delay(200)
                        }
                    }
                }
            }
            // This runs immediately on the calling thread, while the wait loop proceeds
            // concurrently on scope.
            controller.requestClose()
        }
    }

    /**
     * 语音识别
     */
    fun startSpeechRecognition(language: String, onResultString: (String) -> Unit) {
        if (isNotOverseas()) return
        // An empty configuration produces a single "" result and no session.
        if (isOverseasConfigEmpty()) {
            onResultString("")
            return
        }
        // Any earlier session's wait job and gate are ended before the new recognizer is built.
        sessionJob?.cancel()
        sessionController?.finishAll()
        val speechConfig = createSpeechConfig()
        this.speechConfig = speechConfig
        bytesSent = 0
        // A UUID without dashes gives a 32-character hex id.
        sessionId = UUID.randomUUID().toString().replace("-", "")
        val keyResult = AppConfig.get().keyResult
        streamSessionId = ReportHelper.startReport(
            sessionId ?: "",
            ServiceType.AsrRealtime.name,
            keyResult,
            "",
            keyResult.overseasConfig.ak,
            ApiSettings.Default.name
        )
        // An unknown code passes through unchanged via resolveFullCode.
        speechConfig.setSpeechRecognitionLanguage(resolveFullCode(language))
        SpeechLogConfigurator.attachLogFile(speechConfig)
        val stream = PushAudioInputStream.createPushStream()
        audioInputStream = stream
        val audioConfig = AudioConfig.fromStreamInput(stream)
        // The listeners below capture gate before it is assigned; it is set before recognition
        // starts at the end of this method.
        lateinit var gate: AudioInputGate
        val recognizer = SpeechRecognizer(speechConfig, audioConfig)

        // Recognizing, canceled and recognized results are all serialised to JSON and sent to the
        // same callback, so the caller tells them apart from the JSON content.
        recognizer.recognizing.addEventListener { s, e ->
            val resultJson = GsonUtils.toJson(e.result)
            onResultString(resultJson)
        }

        recognizer.canceled.addEventListener { s, e ->
            val resultJson = GsonUtils.toJson(e.result)
            onResultString(resultJson)
        }

        recognizer.recognized.addEventListener { s, e ->
            val resultJson = GsonUtils.toJson(e.result)
            onResultString(resultJson)
        }

        // The identity check stops a late stop from an older recognizer cancelling the current
        // session's drain job; the {"reason":"SessionStopped"} JSON marks the end for the caller.
        recognizer.sessionStopped.addEventListener { s, e ->
            if (sessionController === gate) {
                sessionJob?.cancel()
            }
            val map = mapOf("reason" to "SessionStopped")
            onResultString(GsonUtils.toJson(map))
            gate.requestStop()
        }
        speechRecognizer = recognizer
        // The gate ties the writer to two actions: closing this session's stream and stopping this
        // recognizer.
        gate = AudioInputGate(
            PushAudioWriter(stream),
            closeInput = {
                runCatching { stream.close() }
                // 仅当字段仍指向本次的流时才置空
                if (audioInputStream === stream) {
                    audioInputStream = null
                }
            },
            stopRecognizer = {
                // 启动协程执行停止动作
                scope.launch { recognizer.stopContinuousRecognitionAsync().get() }
            }
        )
        sessionController = gate
        // get() blocks the caller until continuous recognition has started.
        recognizer.startContinuousRecognitionAsync().get()
    }

    suspend fun translateText(translateBody: TranslateBody, onSuccess: (String) -> Unit) {
        try {
            // Emoji are stripped before the request.
            val finalBody = translateBody.copy(text = translateBody.text.removeEmoji())
            val translationResponse = apiClient.queryTranslation(body = finalBody)
            val response = GsonUtils.toJson(translationResponse?.body())
            // A null or empty serialisation is reported as "".
            if (response.isNullOrEmpty())
                onSuccess("")
            else
                onSuccess(response)
        } catch (e: Exception) {
            // The nested try still delivers "" if printing fails. If onSuccess itself threw in the
            // try, it is called again here with "".
            try {
                e.printStackTrace()
                onSuccess("")
            } catch (ex: Exception) {
                onSuccess("")
            }
        }
    }

    fun translateAsync(translateBody: TranslateBody, onSuccessFn: (String) -> Unit) {
        // Fire-and-forget on scope; the callback runs on an IO thread.
        scope.launch(Dispatchers.IO) {
            translateText(translateBody, onSuccessFn)
        }
    }

    /**
     * Maps a short code to Language's fullCode when one is found and non-empty; otherwise the
     * input is returned, so "xx" stays "xx".
     */
    fun resolveFullCode(language: String): String {
        val fullCode = Language.of(language)?.fullCode.orEmpty()
        return if (fullCode.isEmpty()) language else fullCode
    }

    fun startText2Speech(
        language: String,
        text: String,
        qid: String,
        index: Int,
        onResultAudioBytes: (ByteArray, String, String, Int) -> Unit,
        onFinish: (Boolean) -> Unit
    ) {
        // Each early exit calls only onFinish(false), never onResultAudioBytes.
        if (isNotOverseas()) {
            LogUtils.log("startSimultaneousText2Speech notOverseas")
            onFinish(false)
            return
        }
        if (isOverseasConfigEmpty()) {
            LogUtils.log("startSimultaneousText2Speech isOverseasConfigEmpty")
            onFinish(false)
            return
        }
        LogUtils.log("startText2Speech => language = $language, text => $text")
        if (text.isEmpty()) {
            LogUtils.log("Text2Speech text is isEmpty")
            onFinish(false)
            return
        }
        // A fresh config per call means the voice set here does not leak into the shared
        // speechConfig.
        val config = createSpeechConfig()
        val languageStr = resolveFullCode(language)
        LogUtils.log("languageStr=$languageStr")

        // Only these five languages get an explicit voice name; the rest keep the config's default
        // voice.
        when (Language.of(languageStr)) {
            Language.As,
            Language.Pa,
            Language.Gu,
            Language.Or,
            Language.Yue -> config.speechSynthesisVoiceName = resolveVoiceName(languageStr)

            else -> Unit
        }
        // With a null audio config nothing plays; the audio stays in the result and is read below.
        val synthesizer = SpeechSynthesizer(config, null)

        var hadAudio = false
        try {
            // SpeakText blocks until synthesis finishes.
            val result = synthesizer.SpeakText(text)

            if (result.reason == ResultReason.SynthesizingAudioCompleted) {
                val audioDataStream = AudioDataStream.fromResult(result)
                val outputStream = ByteArrayOutputStream()
                val buffer = ByteArray(2400)
                var bytesRead: Long

                // Reads 2400-byte chunks until readData returns 0; 5000 bytes arrive as 2400, 2400
                // and 200.
                while (true) {
                    bytesRead = audioDataStream.readData(buffer)
                    if (bytesRead == 0L) break
                    hadAudio = true
                    outputStream.write(buffer, 0, bytesRead.toInt())
                }
                audioDataStream.close()
                result.close()
                // 统一输出一份完整音频
                val totalBytes = outputStream.toByteArray()
                LogUtils.log("语音合成结果： size= ${totalBytes.size}, index: $index")
                // The whole clip is delivered at once, with "true" or "false" from hadAudio, and
                // onFinish gets the same flag.
                onResultAudioBytes(totalBytes, "${hadAudio}", qid, index)

                onFinish(hadAudio)
            } else {
                val kind = result.reason
                LogUtils.log("TTS failed: reason=$kind, resultId=${result.resultId}")
                result.close()

                // Failures deliver an empty array with "false" and then onFinish(false).
                onResultAudioBytes(byteArrayOf(), "false", qid, index)
                onFinish(false)
            }
        } catch (ex: Exception) {
            LogUtils.log("TTS exception: ${ex.message}")
            ex.printStackTrace()
            onResultAudioBytes(byteArrayOf(), "false", qid, index)
            onFinish(false)
        } finally {
            // The synthesizer is closed on every path, including exceptions.
            synthesizer.close()
        }
    }

    /**
     * Returns Language's voiceName for the code, or the code itself when none is found.
     */
    fun resolveVoiceName(languageStr: String): String {
        val voiceName = Language.of(languageStr)?.voiceName.orEmpty()
        return if (voiceName.isEmpty()) languageStr else voiceName
    }

    suspend fun startText2SpeechStream(
        language: String,
        text: String,
        sendBuffer: (buffer: ByteArray) -> Unit,
        onFinish: (Boolean) -> Unit,
        voiceName: String?,
    ) {
        if (isNotOverseas()) {
            LogUtils.log("startText2Speech notOverseas")
            onFinish(false)
            return
        }
        if (isOverseasConfigEmpty()) {
            LogUtils.log("startText2Speech isOverseasConfigEmpty")
            onFinish(false)
            return
        }
        LogUtils.log("startText2Speech => language = $language, text => $text")
        // The shared speechConfig is reused. The voice and output format set here persist on it
        // until startSpeechRecognition replaces it.
        if (speechConfig == null) speechConfig = createSpeechConfig()
        val languageStr = resolveFullCode(language)
        LogUtils.log("languageStr=$languageStr")

        when {
            !voiceName.isNullOrEmpty() -> {
                speechConfig!!.speechSynthesisVoiceName = voiceName
            }

            else -> speechConfig!!.speechSynthesisVoiceName = resolveVoiceName(languageStr)
        }
        // Headerless PCM at 16000 samples per second and 2 bytes per sample is 32000 bytes per
        // second, so a full 2400-byte chunk is 75 ms.
        speechConfig!!.setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat.Raw16Khz16BitMonoPcm)

        // The config has already been changed when empty text is rejected.
        if (text.isEmpty()) {
            LogUtils.log("Text2Speech text is isEmpty")
            onFinish(false)
            return
        }
        // 创建 SpeechSynthesizer 实例并转换文本为语音
        val synthesizer = SpeechSynthesizer(speechConfig, null)
        try {
            val result = synthesizer.SpeakText(text)
            when (result.reason) {
                ResultReason.SynthesizingAudioCompleted -> {
                    val audioDataStream = AudioDataStream.fromResult(result)
                    val buffer = ByteArray(2400)
                    var hasReceivedData = false

                    while (true) {
                        val bytesRead = audioDataStream.readData(buffer)

                        if (bytesRead == 0L) {
                            // withContext suspends until the Main-thread callback returns, so
                            // chunks and the final onFinish arrive in read order.
                            withContext(Dispatchers.Main) {
                                onFinish(hasReceivedData)
                            }
                            break
                        }

                        hasReceivedData = true

                        val n = bytesRead.toInt()
                        // The buffer is reused by the next readData, so each chunk is copied. A
                        // full read copies all 2400 bytes; an 800-byte tail copies only 800.
                        val slice =
                            if (n == buffer.size) buffer.copyOf() else buffer.copyOf(n)

                        withContext(Dispatchers.Main) {
                            sendBuffer(slice)
                        }
                    }
                }

                ResultReason.Canceled -> {
                    // 取消：只回调一次失败
                    val cancellation = SpeechSynthesisCancellationDetails.fromResult(result)
                    LogUtils.log("startText2Speech canceled: errorCode=${cancellation.errorCode}, details=${cancellation.errorDetails}")
                    withContext(Dispatchers.Main) { onFinish(false) }
                }

                else -> {
                    // 失败：只回调一次失败
                    LogUtils.log("startText2Speech failed: reason=${result.reason}, resultId=${result.resultId}")
                    withContext(Dispatchers.Main) { onFinish(false) }
                }
            }
        } catch (ex: Exception) {
            // 异常：只回调一次失败
            LogUtils.log("startText2Speech TTS exception: ${ex.message}")
            ex.printStackTrace()
            withContext(Dispatchers.Main) { onFinish(false) }
        } finally {
            // 资源释放
            synthesizer.close()
        }
    }

    /**
     * 识别图片，流式请求时逐行回调
     */
    suspend fun recognizeImage(
        body: RecognitionImageBody,
        onResponseData: (String) -> Unit
    ) {
        try {
            // In streaming mode each line goes to the callback on the calling coroutine's
            // dispatcher, not on Main.
            if (body.stream) {
                val responseBody = apiClient.recognizeImageBody(
                    "AK_SN",
                    ServerSettings.url("https://service.example/dmp/car/doubaovl"),
                    body
                )
                // use closes the stream after the last line. result is null only when the response
                // has no body.
                val result = responseBody?.byteStream()?.use { stream ->
                    BufferedReader(InputStreamReader(stream)).forEachLine { line ->
                        onResponseData(line)
                    }
                }
                if (result == null) {
                    LogUtils.log("GPT body is NULL")
                    withContext(Dispatchers.Main) {
                        onResponseData("")
                    }
                }
            } else {
                val response = apiClient.recognizeImage(
                    "AK_SN",
                    ServerSettings.url("https://service.example/dmp/car/doubaovl"),
                    body
                )
                // The non-streaming body is serialised to JSON, and one leading "data:" is removed
                // before trimming.
                val json = GsonUtils.toJson(response?.body())
                // Only the leading "data:" is removed.
                val content = if (json.startsWith("data:")) {
                    json.removePrefix("data:").trim()
                } else {
                    json.trim()
                }
                withContext(Dispatchers.Main) {
                    onResponseData(content)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                onResponseData("")
            }
        }
    }

    /**
     * 识别图片
     */
    suspend fun recognizeImageStream(
        body: RecognitionImageBody,
        targetLanguage: String,
        onSuccess: (String) -> Unit
    ) {
        try {
            // Delegates to ChatApi; a thrown exception becomes "" on Main.
            ChatApi.get().recognizeImage(body, targetLanguage, onSuccess)
        } catch (e: Exception) {
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                onSuccess("")
            }
        }
    }

    /**
     * 创建 SpeechTranslationConfig
     */
    fun createTranslationConfig(): SpeechTranslationConfig {
        // fromSubscription takes the subscription key and the region, here ak and sn from
        // overseasConfig.
        val config = AppConfig.get().keyResult.overseasConfig
        return SpeechTranslationConfig.fromSubscription(
            config.ak,
            config.sn
        )
    }

    /**
     * A new config is built on every call from the current overseasConfig.
     */
    fun createSpeechConfig(): SpeechConfig {
        val config = AppConfig.get().keyResult.overseasConfig

        return SpeechConfig.fromSubscription(
            config.ak,
            config.sn
        )
    }

    /**
     * Builds {"type":"START","data":{ak, sn, language}} from azureConfig and the model's resolved
     * language, and sends it as a text frame.
     */
    private fun sendStartMessage(asrModel: AsrSilkyModel) {
        val azure = AppConfig.get().keyResult.azureConfig
        val startMessage = JSONObject().apply {
            put("type", "START")
            put("data", JSONObject().apply {
                put("ak", azure.ak)
                put("sn", azure.sn)
                put("language", resolveFullCode(asrModel.language))
            })
        }

        webSocket?.send(startMessage.toString())
    }

    /**
     * 开始麦克风开启实时转译
     */
    fun startMicInterpretation(
        body: SimultaneousInterpretationStreamtrans,
        onResultAudioBytes: (ByteArray, String, String, Int) -> Unit,
        onError: (String) -> Unit,
        onSessionStarted: () -> Unit,
        onSessionStopped: () -> Unit,
        onResultTexts: (String, String, String, Int) -> Unit,
        onTranslated: (String, Map<String, String>, String, Int, String) -> Unit
    ) {
        // An empty configuration reports "配置信息为空" through onError and starts nothing.
        val isOverseasConfigEmpty = isOverseasConfigEmpty()
        LogUtils.log("startSimultaneousInterpretationByMicrophone: status = $isOverseasConfigEmpty")
        if (isOverseasConfigEmpty) {
            onError("配置信息为空")
            return
        }
        // A new config is built each start, with one source language and one target language.
        translationConfig = createTranslationConfig()
        val config = translationConfig!!
        config.setSpeechRecognitionLanguage(resolveFullCode(body.from))
        config.addTargetLanguage(resolveFullCode(body.to))
        SpeechLogConfigurator.attachLogFile(config)
        try {
            val audioConfig = AudioConfig.fromDefaultMicrophoneInput()
            // sessionStopped completes ioScope. Without a fresh scope, every launch in the next
            // session's listeners would be dropped.
            if (!ioScope.isActive) {
                ioScope = CoroutineScope(Dispatchers.IO + Job())
            }

            // The microphone path reuses an existing queue and only drains it, unlike the stream
            // path.
            if (bufferedSession == null) {
                bufferedSession = TtsTaskQueue(ttsScope)
            }

            bufferedSession?.drainChannel()

            // The previous recognizer is closed before it is replaced.
            interpretationRecognizer?.close()
            val recognizer = TranslationRecognizer(translationConfig, audioConfig)

            // Handlers run on ioScope so the SDK event thread returns at once; separate launches
            // on the IO dispatcher may finish in any order.
            recognizer.recognizing.addEventListener { s, e ->
                ioScope.launch {
                    StreamRecognizingHandler(e, this@SpeechTranslationHelper, onResultTexts, body, onTranslated).handle()
                }
            }

            // Cancellation is logged and sent to onError on the SDK event thread.
            recognizer.canceled.addEventListener { s, e ->
                LogUtils.log("startSimultaneousInterpretationByMicrophone: canceled reason=${e.result?.let { GsonUtils.toJson(it) }}")
                val cancelDetail = CancellationDetails.fromResult(e.result)
                LogUtils.log("cancel SimultaneousInterpretationByMicrophone: cancelCode:${cancelDetail.errorCode}, cancelReason:${cancelDetail.reason}, cancelDetail:${cancelDetail.errorDetails}")
                onError("cancel SimultaneousInterpretationByMicrophone: cancelCode:${cancelDetail.errorCode}, cancelReason:${cancelDetail.reason}, cancelDetail:${cancelDetail.errorDetails}")
            }

            recognizer.recognized.addEventListener { _, evt ->
                ioScope.launch {
                    MicRecognizedHandler(evt, onResultTexts, body, this@SpeechTranslationHelper, onTranslated, onResultAudioBytes).handle()
                }
            }

            // Only non-empty synthesised audio reaches MicSynthesizingHandler.
            recognizer.synthesizing.addEventListener { s, e ->
                ioScope.launch {
                    // 转发合成的译文音频
                    val audio = e.result.audio
                    if (audio != null && audio.isNotEmpty()) {
                        MicSynthesizingHandler(e, onResultAudioBytes, body, this@SpeechTranslationHelper).handle()
                    }
                }
            }

            recognizer.sessionStarted.addEventListener { s, e ->
                LogUtils.log("startSimultaneousInterpretationByMicrophone: sessionStarted")
                onSessionStarted.invoke()
            }

            // onSessionStopped runs before ioScope's Job is completed.
            recognizer.sessionStopped.addEventListener { s, e ->
                LogUtils.log("startSimultaneousInterpretationByMicrophone: sessionStopped")
                onSessionStopped.invoke()
                (ioScope.coroutineContext[Job] as? CompletableJob)?.complete()
            }

            interpretationRecognizer = recognizer

            // Not awaited, so start failures surface through canceled events or the exception
            // handler below.
            recognizer.startContinuousRecognitionAsync()

        } catch (exception: Exception) {
            onError("发送错误信息:" + (exception.message ?: ""))
            exception.printStackTrace()
        }
    }

    /**
     * 开始音频流实时转译
     */
    fun startStreamInterpretation(
        body: SimultaneousInterpretationStreamtrans,
        onResultAudioBytes: (ByteArray, String, String, Int) -> Unit,
        onError: (String) -> Unit,
        onSessionStarted: () -> Unit,
        onSessionStopped: () -> Unit,
        onResultTexts: (String, String, String, Int) -> Unit,
        onTranslated: (String, Map<String, String>, String, Int, String) -> Unit,
    ) {
        val isOverseasConfigEmpty = isOverseasConfigEmpty()
        LogUtils.log("startSimultaneousInterpretationByStream: status = $isOverseasConfigEmpty")
        if (isOverseasConfigEmpty) {
            onError("配置信息为空")
            return
        }
        translationConfig = createTranslationConfig()
        val config = translationConfig!!

        config.setSpeechRecognitionLanguage(resolveFullCode(body.from))
        config.addTargetLanguage(resolveFullCode(body.to))
        SpeechLogConfigurator.attachLogFile(config)
        // A phrase ends after 500 ms of silence, and TrueText post-processing is applied to
        // recognised text.
        config.setProperty(PropertyId.Speech_SegmentationSilenceTimeoutMs, "500")
        config.setProperty(
            PropertyId.SpeechServiceResponse_PostProcessingOption,
            "TrueText"
        )

        try {
            // Same recreation as in the microphone path, because this session's sessionStopped
            // also completes ioScope.
            if (!ioScope.isActive) {
                ioScope = CoroutineScope(Dispatchers.IO + Job())
            }
            // Each stream session gets a new TTS queue on the shared ttsScope.
            bufferedSession = TtsTaskQueue(ttsScope)
            val modelResult = AppConfig.get().keyResult
            // The counters reset, so the duration metric and sentence indexes start from zero for
            // this session.
            bytesSent = 0
            chunkCount = 0
            sequenceIndex = 0
            traceId = UUID.randomUUID().toString().replace("-", "")
            streamSessionId = ReportHelper.startReport(
                traceId ?: "",
                ServiceType.FaceToFaceTranslation.name,
                modelResult,
                "",
                AppConfig.get().keyResult.overseasConfig.ak,
                ApiSettings.Default.name
            )

            // The old recognizer and push stream are closed before the new pair is created.
            translationRecognizer?.close()
            recordingStream?.close()
            recordingStream = PushAudioInputStream.createPushStream()
            val audioConfig = AudioConfig.fromStreamInput(recordingStream)
            val recognizer = TranslationRecognizer(translationConfig, audioConfig)
            recognizer.recognizing.addEventListener { _, translationRecognitionEventArgs ->
                ioScope.launch {
                    StreamRecognizingHandler(translationRecognitionEventArgs, this@SpeechTranslationHelper, onResultTexts, body, onTranslated).handle()
                }
            }

            // Unlike the microphone path, a cancellation here is only logged; onError is not
            // called.
            recognizer.canceled
                .addEventListener { _, translationRecognitionCanceledEventArgs ->
                    LogUtils.log("startSimultaneousInterpretationByStream: canceled reason=${translationRecognitionCanceledEventArgs.result?.let { RecognitionResultFormatter.format(it) }}")
                    val cancelDetail =
                        CancellationDetails.fromResult(translationRecognitionCanceledEventArgs.result)
                    LogUtils.log("cancelDetail = ${cancelDetail.errorDetails}， errorCode = ${cancelDetail.errorCode}, errorReason = ${cancelDetail.reason}")
                    translationRecognitionCanceledEventArgs.result.reason.toString()
                }
            recognizer.recognized.addEventListener { s, evt ->
                ioScope.launch {
                    StreamRecognizedHandler(evt, this@SpeechTranslationHelper, onResultTexts, body, modelResult, onTranslated, onResultAudioBytes).handle()
                }
            }
            // Synthesis events are ignored; in this path translated audio comes from the TTS queue
            // instead.
            recognizer.synthesizing.addEventListener { _, _ -> }
            recognizer.sessionStarted.addEventListener { _, _ ->
                LogUtils.log("startSimultaneousInterpretationByStream: sessionStarted")
                onSessionStarted.invoke()
            }
            recognizer.sessionStopped.addEventListener { _, _ ->
                LogUtils.log("startSimultaneousInterpretationByStream: sessionStopped")
                onSessionStopped.invoke()
                (ioScope.coroutineContext[Job] as? CompletableJob)?.complete()
            }

            translationRecognizer = recognizer

            recognizer.startContinuousRecognitionAsync()

        } catch (exception: Exception) {
            onError("发送错误信息:" + (exception.message ?: ""))
            exception.printStackTrace()
        }
    }

    /**
     * Audio goes out as a binary WebSocket frame, or nowhere when webSocket is null.
     */
    fun sendAudioBytes(byteArray: ByteArray) {
        webSocket?.send(byteArray.toByteString())
    }

    /**
     * Without a gate, the recognizer is stopped directly; with a gate, finishAll ends the session.
     */
    fun cancelSession() {
        sessionJob?.cancel()
        val controller = sessionController

        if (controller == null) {
            stopSpeechRecognizer()
            return
        }
        controller.finishAll()
    }

    /**
     * Uses the default synchronised lazy and a different factory from apiClient.
     */
    val apiService : MainApi by lazy {
        NetHelper.get().createService(MainApi::class)
    }

    /**
     * Each streamed line passes through RecognitionResultHandler, which adds the request's qid.
     */
    suspend fun recognitionImage(recognitionType: String, base64: String?, base64Canvas: String?, appId: String,  qid: String, callback: (String) -> Unit) {
        val recognitionImageBody = RecognitionImageBody(recognitionType, base64, base64Canvas, appId, qid)
        val responseBody = apiService.generateReasoningStreamtrans(recognitionImageBody)
        responseBody.process(RecognitionResultHandler(callback, recognitionImageBody))
    }

    suspend fun simultaneousInterpretationStreamtrans(
        body: SimultaneousInterpretationStreamtrans,
        callback: (String) -> Unit
    ) {
        apiService.generateSimultaneousInterpretationStreamtrans(body)
            .process(callback)
    }

    suspend fun aiTextStreamtrans(
        body: AiTextBody,
        callback: (String) -> Unit
    ) {
        apiService.aiTextStreamtrans(body).process(callback)
    }

    suspend fun aiVoiceStreamtrans(
        body: AiVoiceBody,
        callback: (String) -> Unit
    ) {
        apiService.aiVoiceStreamtrans(body).process(callback)
    }

    /**
     * Runs on IO; the callback gets either the translated text or an {"error": ...} JSON string.
     */
    suspend fun translateByMicrosoft(callback: (String) -> Unit, body: TranslateBody) {
        withContext(Dispatchers.IO) {
            try {
                val key = AppConfig.settings.get().getKeyResult()
                val supportFun = key.supportFun
                // A missing translateKey or supportFun, or simultaneous support switched off,
                // yields {"error":"translate is not support"}.
                if (key.translateKey == null || supportFun==null || !supportFun.isSupportSimultaneous){
                    callback(JsonObject().also { jsonObject -> jsonObject.addProperty("error", "translate is not support") }.toString())
                    return@withContext
                }
                val translationRequest = ApiClient.newRequest(
                        TranslateEndpoints.translateUrl(body.toLang)
                ) {
                        System.currentTimeMillis().toString()
                        // The key is sent in the Ocp-Apim-Subscription-Key header.
                        setHeader("Ocp-Apim-Subscription-Key", key.translateKey.toString())
                        // The body is a one-element JSON array, [{"text": "..."}].
                        setJsonBody(
                                data = Gson().toJson(
                                        listOf(mapOf("text" to body.text.removeEmoji()))
                                ),
                        )
                }
                val response = translationRequest.execute()
                // A non-success status throws IOException; a null body fails the String cast. Both
                // end in the catch below.
                val result = response.use {
                    if (response.isSuccessful) response.body?.string() else throw IOException(
                            "HTTP ${response.code} ${response.message}"
                    )
                } as String
                val optJSONArray = JSONArray(result)
                val jsonObject = optJSONArray.getJSONObject(0)
                // Takes translations[0].text of the first element; when that is absent, the
                // template below delivers the string "null".
                val translateResult = jsonObject.optJSONArray("translations")?.getJSONObject(0)?.optString("text")
                LogUtils.log(jsonObject.toString())
                callback("$translateResult")
            } catch (e: Exception) {
                val cause = e.cause
                LogUtils.log("translateByMicrosoft failed ${e.javaClass.simpleName}: msg=${e.message} cause=${cause?.javaClass?.simpleName}: ${cause?.message}"
                )
                // The error text is the exception message, or its class name when the message is
                // null.
                callback(JsonObject().also { jsonObject -> jsonObject.addProperty("error", e.message ?: e.javaClass.simpleName) }.toString())
            }
        }

    }

    /**
     * 标准化响应：去掉 SSE 的 "data:" 前缀，解析结果并附加 qid
     */
    private class RecognitionResultHandler(
        private val callback: (String) -> Unit,
        private val body: RecognitionImageBody
    ) : (String) -> Unit {
        override fun invoke(jsonString: String) {
            // Only a leading "data:" is stripped. For example, "data: {\"a\":1}" becomes {"a":1}.
            val cleaned = if (jsonString.startsWith("data:")) jsonString.removePrefix("data:").trim() else jsonString.trim()
            // Blank lines reach the callback as "".
            if (cleaned.isEmpty()) {
                callback(cleaned)
                return
            }

            try {
                // A line that is not a JSON object falls to the catch and is passed on as trimmed
                // text.
                val json = JSONObject(cleaned)
                // 附加 qid，缺省为空字符串
                json.put("qid", body.qid ?: "")
                callback(json.toString())
            } catch (e: Exception) {
                e.printStackTrace()
                callback(cleaned)
            }
        }
    }


    class PushAudioWriter(private val stream: PushAudioInputStream) : (ByteArray) -> Unit {
        @Volatile
        private var bytesWritten = 0L

        /** The push stream takes each chunk when write returns, so what is written is consumed. */
        @Volatile
        private var bytesConsumed = 0L

        fun getBytesWritten(): Long = bytesWritten

        fun getBytesConsumed(): Long = bytesConsumed

        fun writeAudio(bytes: ByteArray) {
            // written is raised before the write and consumed after it, so a throwing write leaves
            // consumed behind written.
            bytesWritten += bytes.size
            stream.write(bytes)
            bytesConsumed += bytes.size
        }

        override fun invoke(bytes: ByteArray) {
            writeAudio(bytes)
        }
    }

    class StreamRecognizingHandler(
        private val args: TranslationRecognitionEventArgs,
        private val helper: SpeechTranslationHelper,
        private val onRecognized: (String, String, String, Int) -> Unit,
        private val streamtrans: SimultaneousInterpretationStreamtrans,
        private val onTranslated: (reason: String, translations: Map<String, String>, qid: String, sentenceIndex: Int, text: String) -> Unit
    ) {
        /**
         * Partial results carry the current sequenceIndex without incrementing it. In the stream
         * path, a sentence's partials therefore share the index that its final result takes.
         */
        fun handle() {
            LogUtils.log("startSimultaneousInterpretationByStream: recognizing reason=${args.result}, index = ${helper.sequenceIndex}")
            onRecognized(args.result.reason.name, GsonUtils.toJson(args.result), streamtrans.qid ?: "", helper.sequenceIndex)
            onTranslated(
                args.result.reason.name,
                args.result.translations,
                streamtrans.qid ?: "",
                helper.sequenceIndex,
                args.result.text
            )
        }
    }

    class StreamRecognizedHandler(
        private val args: TranslationRecognitionEventArgs,
        private val helper: SpeechTranslationHelper,
        private val onRecognized: (String, String, String, Int) -> Unit,
        private val streamtrans: SimultaneousInterpretationStreamtrans,
        private val keyResult: KeyResult,
        private val onTranslated: (reason: String, translations: Map<String, String>, qid: String, sentenceIndex: Int, text: String) -> Unit,
        private val onSynthesized: (audio: ByteArray, reason: String, qid: String, sentenceIndex: Int) -> Unit
    ) {
        fun handle() {
            if (args.result.reason == ResultReason.TranslatedSpeech) {
                LogUtils.log("startSimultaneousInterpretationByStream: recognized reason=${args.result},  index = ${helper.sequenceIndex}")
                // The locked post-increment returns the old value, so concurrent handlers get
                // distinct numbers: 0 for the first final sentence, with the counter then at 1.
                val sequence = synchronized(helper) { helper.sequenceIndex++ }
                onRecognized(args.result.reason.name, GsonUtils.toJson(args.result), streamtrans.qid ?: "", sequence)

                // Opens a per-sentence TTS report and stores its id in recognitionId; the metric
                // is the length of all translations joined, so {"en":"Hello"} gives 5.
                val reportId = ReportHelper.startReport(
                    helper.traceId ?: "",
                    ServiceType.Tts.name,
                    keyResult,
                    null,
                    keyResult.overseasConfig.ak,
                    ApiSettings.ApiKeyProvider.getApiKey()
                )
                helper.recognitionId = reportId

                onTranslated(
                    args.result.reason.name,
                    args.result.translations,
                    streamtrans.qid ?: "",
                    sequence,
                    args.result.text
                )

                ReportHelper.reportMetrics(reportId ?: "", null, args.result.translations.values.joinToString(
                    ""
                ).length, null, null)
                val translations = args.result.translations
                LogUtils.log("开始tts")
                // Only the first translation is spoken, so first() needs at least one; start adds
                // a single target language.
                helper.bufferedSession?.enqueue(
                    TtsOverseaTask(
                        streamtrans.to,
                        translations.values.first(),
                        streamtrans.qid ?: "",
                        sequence,
                        onSynthesized
                    ))
            }
        }
    }

    class MicRecognizedHandler(
        private val args: TranslationRecognitionEventArgs,
        private val onRecognized: (String, String, String, Int) -> Unit,
        private val streamtrans: SimultaneousInterpretationStreamtrans,
        private val helper: SpeechTranslationHelper,
        private val onTranslated: (reason: String, translations: Map<String, String>, qid: String, sentenceIndex: Int, text: String) -> Unit,
        private val onSynthesized: (audio: ByteArray, reason: String, qid: String, sentenceIndex: Int) -> Unit
    ) {
        /**
         * Uses sequenceIndex before incrementing it after the enqueue. A RecognizedSpeech result
         * without a translation is reported with the current index and no increment.
         */
        fun handle() {
            LogUtils.log("startSimultaneousInterpretationByMicrophone: recognized reason=${args.result?.text}")
            if (args.result.reason == ResultReason.TranslatedSpeech) {
                val operation = args.result.reason.name
                onRecognized(operation, GsonUtils.toJson(args.result), streamtrans.qid ?: "", helper.sequenceIndex)
                onTranslated(operation, args.result.translations, streamtrans.qid ?: "", helper.sequenceIndex, args.result.text)
                val translations = args.result.translations
                helper.bufferedSession?.enqueue(
                    TtsOverseaTask(
                        streamtrans.to,
                        translations.values.first(),
                        streamtrans.qid ?: "",
                        helper.sequenceIndex,
                        onSynthesized
                    ))
                helper.sequenceIndex++
            }
            if (args.result.reason == ResultReason.RecognizedSpeech) {
                onRecognized(args.result.reason.name, GsonUtils.toJson(args.result), streamtrans.qid ?: "", helper.sequenceIndex)
            }
        }
    }

    class MicSynthesizingHandler(
        private val args: TranslationSynthesisEventArgs,
        private val onSynthesized: (audio: ByteArray, reason: String, qid: String, sentenceIndex: Int) -> Unit,
        private val streamtrans: SimultaneousInterpretationStreamtrans,
        private val helper: SpeechTranslationHelper
    ) {
        /**
         * Synthesised audio is tagged with whatever sequenceIndex holds when this handler runs.
         */
        fun handle() {
            LogUtils.log("startSimultaneousInterpretationByMicrophone: synthesizing reason=${args.result?.let { RecognitionResultFormatter.format(it) }}")
            onSynthesized(args.result.audio, args.result.reason.name, streamtrans.qid ?: "", helper.sequenceIndex)
        }
    }
}

/** Hands each line of a streamed reply to onLine, then closes the body. */
fun okhttp3.ResponseBody.process(onLine: (String) -> Unit) {
    // forEachLine strips line terminators and calls onLine on the calling thread for each line.
    use { it.byteStream().bufferedReader().forEachLine(onLine) }
}
