/*
 * A process-wide singleton that fronts the device's speech recognition, speech synthesis,
 * translation, chat, picture generation and health analysis requests. Most public entries launch
 * their work on one shared IO coroutine scope and answer through callbacks. Many of them then post
 * an event row through report, which uploads it to "/data/upload/hm". The instance holds mutable
 * state that later calls depend on: the context, the current speech-to-picture body, a lazily
 * built decoder, the ASR model, and the handles of three recognizers. The nested Function1 classes
 * chain results together: a recognition frame is decoded or translated, then turned into a picture
 * request or a synthesis whose reply is tagged with its segment index.
 */
package com.daltenix.tts

import android.util.Log
import android.content.Context
import android.content.res.Configuration
import com.daltenix.ctc.base.AnalysisModel
import com.daltenix.ctc.base.AsrModel
import com.daltenix.ctc.base.AsrSilkyModel
import com.daltenix.ctc.base.ChatPictureRequestBody
import com.daltenix.ctc.base.ChatRequestBody
import com.daltenix.ctc.base.FunctionType
import com.daltenix.ctc.base.GPTInternalBody
import com.daltenix.ctc.base.HealthDataBody
import com.daltenix.ctc.base.KeyResult
import com.daltenix.ctc.base.SupportLanguageType
import com.daltenix.ctc.helper.resultUtils.Decoder
import com.daltenix.ctc.interfaces.IChatCallback
import com.daltenix.ctc.interfaces.IRealTimeCall
import com.daltenix.ctc.stream.MicroRecordStream
import java.io.File
import java.util.Locale
import com.daltenix.ctc.base.AiGcBody
import com.daltenix.ctc.base.Audio2TextBodyRaw
import com.daltenix.ctc.base.ChatBodyRequest
import com.daltenix.ctc.base.NetChatBody
import com.daltenix.ctc.base.QueryBody
import com.daltenix.ctc.base.SmartRecognizeAsrResult
import com.daltenix.ctc.base.Text2AudioBody
import com.daltenix.ctc.base.Text2AudioSilkyBody
import com.daltenix.ctc.base.Text2AudioSilkyConfig
import com.daltenix.ctc.base.TranslateBody
import com.daltenix.ctc.base.TranslateModelResult
import com.daltenix.ctc.interfaces.IChatPictureCallback
import com.daltenix.ctc.interfaces.IResultCallback
import com.daltenix.ctc.interfaces.ISimpleCallback
import com.daltenix.ctc.uitls.DeviceUtils
import com.google.gson.Gson
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Callers obtain the one shared instance through get(); the state fields below are shared by every
 * caller of that instance.
 */
class AnalysisReporter {
    companion object {
        /**
         * Kotlin's default lazy is synchronized, so the instance is built once, on the first get()
         * call, even when threads race.
         */
        private val instance by lazy { AnalysisReporter() }

        @JvmStatic
        fun get(): AnalysisReporter = instance
    }

    /**
     * Every coroutine launched by this class runs on this scope on the IO dispatcher, so callbacks
     * fired from these coroutines are not on the main thread unless a call switches explicitly
     * (see chatBodyRequestCall).
     */
    private val scope = createScope(Dispatchers.IO)
    /**
     * Set by setup or initMagicWithParams; writeRealTimeAsrByBytes needs it for the cache
     * directory and skips the audio copy while it is null.
     */
    private var context: Context? = null
    /**
     * Holds the body of the last startRecognitionTask call; AsrResultHandler and
     * TranslateResultHandler read it back through getBody().
     */
    private var body: AiGcBody? = null
    /**
     * Built on the first getRecognizer call and reused afterwards; IflytekResponseHandler feeds
     * text segments into it and calls discard on the final frame, but the field keeps the same
     * object.
     */
    private var recognizer: Decoder? = null
    /**
     * Replaced by setAsrModel; a RealTimeAsr reads it only when started, so a change takes effect
     * at the next startRealTimeAsr.
     */
    private var asrModel = AsrModel()
    private var asrAudioRecordEnabled = false
    /**
     * Handle of the domestic real-time recognizer; each startRealTimeAsr cancels the previous one
     * before replacing it.
     */
    private var realTimeAsr: RealTimeAsr? = null
    /**
     * Microphone feeding realTimeAsr in the stream variant; stopRealTimeAsr stops it and clears
     * it.
     */
    private var realTimeStream: MicroRecordStream? = null
    /**
     * Overseas streamed engine; write calls are dropped while it is null.
     */
    private var overseasAsr: AsrEngine.AsrStreamEngine? = null
    /**
     * Microphone recognizer and its audio source (next field), both cleared by
     * stopSoftAsrByMicrophone.
     */
    private var microphoneAsr: ContinuousSpeechRecognizer? = null
    private var microphone: MicroRecordStream? = null

    fun getContext(): Context? = context

    /** Called once the device record is stored. */
    fun setup(context: Context) {
        // This only stores the reference; unlike initMagicWithParams, it does not swap in the
        // application context.
        this.context = context
    }

    /** The body of the running speech-to-picture task. */
    fun getBody(): AiGcBody? = body

    /**
     * On the first call this creates a DecoderProvider, stores it and returns it; later calls
     * return the stored one.
     */
    fun getRecognizer(): Decoder = recognizer ?: DecoderProvider().also { recognizer = it }

    /**
     * Returns the first entry of the configuration's locale list, which is the user's top language
     * preference.
     */
    fun resolveLocale(configuration: Configuration): Locale = configuration.locales[0]

    fun setLogcatEnable(enable: Boolean) {
        // This is a global switch on LogUtils, so it affects logging from every caller, not only
        // this instance.
        LogUtils.enabled = enable
    }

    /** Keeps a copy of the audio sent to real-time recognition in the cache (asr_*.pcm). */
    fun setAsrAudioRecordEnable(enable: Boolean) {
        asrAudioRecordEnabled = enable
    }

    /**
     * Queries the device record of mac and channel and stores it; onSuccess gets its oversea flag
     * (0 for the domestic service), onError the reason.
     */
    fun initMagicWithParams(
        context: Context,
        mac: String,
        channel: String,
        type: FunctionType,
        onError: (String) -> Unit,
        onSuccess: (Int) -> Unit,
    ) {
        // The application context is kept when present, so that this long-lived singleton does not
        // hold on to an activity; the given context is the fallback.
        this.context = context.applicationContext ?: context
        // The client's base URL must be configured before any request in this class is built.
        ApiClient.configure(ServerSettings.baseUrl, HttpClientInitializer)
        // The cached KeyResult is read again later, by OverseaRequestParamsBuilder for translate
        // and health requests and by startInternalAsrOverseas for the speech credentials. The
        // function type is stored as its ordinal, so reordering FunctionType changes the value
        // sent.
        AppContainer.getInstance().setKeyResult(KeyResult(mac = mac, channel = channel, functionType = type.ordinal))
        // Example: for type at ordinal 2 the map holds "type" to "2"; "sn" is the device's unique
        // id from DeviceUtils.
        val biz = mapOf(
            "mac" to mac,
            "channel" to channel,
            "type" to type.ordinal.toString(),
            "sn" to com.daltenix.ctc.uitls.DeviceUtils.getUniqueDeviceId(),
        )
        // overseasInit runs inside this IO coroutine, so onSuccess or onError is called from
        // there, not from the calling thread.
        scope.launch { overseasInit(biz, this@AnalysisReporter, onSuccess, onError) }
    }

    fun getSupportLanguages(type: SupportLanguageType, callback: IResultCallback) {
        // The fetcher receives the enum's value, not its ordinal, and answers through the callback
        // itself.
        scope.launch { SupportLanguagesFetcher(type.value, callback).run() }
    }

    fun translateWithBody(body: QueryBody<List<TranslateBody>>, callback: ISimpleCallback) {
        // The translate request adds the key parameters to the builder first, then sets the body
        // serialized as JSON. A null response reaches onSuccess as "". Any exception becomes
        // onFail with code 90000 and the exception message, or "" when it has none.
        scope.launch {
            try {
                val result = ApiClient.post("/dmp/llm/translate-1") {
                    OverseaRequestParamsBuilder(AppContainer.getInstance().getCachedKeyResult(), this@AnalysisReporter).invoke(this)
                    setJsonBody(JsonUtils2.toJson(body))
                }.executeAwait(String::class.java)
                callback.onSuccess(result.orEmpty())
            } catch (e: Exception) {
                e.printStackTrace()
                callback.onFail(90000, e.message.orEmpty())
            }
            // The event row is sent after either outcome, tagged with the body's device id; report
            // launches its own coroutine, so it does not delay the callback.
            report(mutableListOf(EventTracker.track("translateWithBody", body.deviceId)), TranslateWithBodyLogger)
        }
    }

    /**
     * Same request as translateWithBody; processAsr and IflytekResponseHandler go through this
     * name.
     */
    fun queryTranslate(body: QueryBody<List<TranslateBody>>, callback: ISimpleCallback) = translateWithBody(body, callback)

    fun aiImageWithBodyV3(body: ChatPictureRequestBody, callback: IChatPictureCallback) {
        // The task launches on this class's scope and reports through the callback; this reporter
        // instance is passed along to it.
        ChatPictureSubmitTask().generatePicture(scope, body, callback, this)
    }

    /** The picture of a speech-to-picture task, prompted by its tag. */
    fun sendPicture(picture: AiGcBody.Picture, callback: IChatPictureCallback) {
        // When params is null, every size, count and style field is passed as null and the prompt
        // becomes "".
        val params = picture.params
        aiImageWithBodyV3(
            ChatPictureRequestBody(
                ChatPictureRequestBody.ChatOverseasPictureParams(
                    prompts = params?.tag.orEmpty(),
                    imageSize = params?.width,
                    imageSizeHeight = params?.height,
                    n = params?.count,
                    optStyle = params?.style,
                )
            ),
            callback
        )
    }

    fun sendOverseasPicture(picture: AiGcBody.Picture, callback: IChatPictureCallback) {
        // A null overseas block is replaced by a default Overseas, so the request is still sent
        // with its default prompt and sizes.
        val overseas = picture.overseas ?: AiGcBody.Overseas()
        aiImageWithBodyV3(
            ChatPictureRequestBody(
                data = ChatPictureRequestBody.ChatOverseasPictureParams(
                    prompt = overseas.prompt,
                    imageCount = overseas.imageCount,
                    width = overseas.width,
                    height = overseas.height,
                )
            ),
            callback
        )
    }

    /** Domestic synthesis; callback gets the audio file's path. */
    fun text2Audio(body: Text2AudioBody, callback: ISimpleCallback) {
        // The result reaches the callback through text2AudioRequest; an exception that escapes it
        // becomes onFail(90000, message).
        scope.launch {
            try {
                text2AudioRequest(body, callback)
            } catch (e: Exception) {
                e.printStackTrace()
                callback.onFail(90000, e.message.orEmpty())
            }
        }
    }

    /** Overseas synthesis into a PCM file; callback gets {"path":...}. */
    fun text2Audio(body: Text2AudioSilkyBody, callback: (String) -> Unit) {
        // Unlike the ISimpleCallback overload, this one has no try here, so failures are left to
        // text2AudioOverseasAction.
        scope.launch { text2AudioOverseasAction(callback, body) }
    }

    /**
     * Same as the overseas text2Audio; TranslateResultHandler uses this name to speak each
     * translated segment.
     */
    fun synthesizeSpeech(body: Text2AudioSilkyBody, callback: (String) -> Unit) = text2Audio(body, callback)

    fun text2AudioInternalOverseas(body: Text2AudioSilkyBody, callback: (String) -> Unit) {
        scope.launch {
            // Both steps run in one coroutine, so the event row is sent only after
            // text2AudioOverseasAction returns.
            text2AudioOverseasAction(callback, body)
            report(mutableListOf(EventTracker.track("text2AudioInternalOverseas", body.tid)), Text2AudioInternalLogger2)
        }
    }

    /** Synthesis by the speech service; callback gets {"voiceUrl":...}. */
    fun text2AudioInternalByHttpOverseas(body: Text2AudioSilkyBody, callback: (String) -> Unit) {
        scope.launch {
            try {
                // Failure is signalled to the callback as an empty string rather than an error
                // code; the event row is sent in both cases.
                Text2AudioSilkyRunner(body, callback).run()
            } catch (e: Exception) {
                e.printStackTrace()
                callback("")
            }
            report(mutableListOf(EventTracker.track("text2AudioInternal", body.tid)), Text2AudioInternalLogger())
        }
    }

    fun chatWithBody(body: ChatRequestBody, callback: ISimpleCallback) {
        // A null reply is passed on as "", and only onSuccess is called here.
        scope.launch { OverseasChatClient.getInstance().postChat(body) { callback.onSuccess(it.orEmpty()) } }
    }

    /**
     * Runs synchronously on the caller's thread; the reply is switched to the main thread inside
     * chatBodyRequestCall.
     */
    fun chatWithBodyV2(body: ChatBodyRequest, callback: ISimpleCallback) = chatBodyRequestCall(scope, body, callback)

    fun chatWithBodyOverseasNew(body: NetChatBody, callback: IResultCallback) {
        // chatWithBodyCall reports failures as onFail(90000, …), rethrows cancellation, and then
        // sends the event row.
        scope.launch { chatWithBodyCall(body, callback) }
    }

    /**
     * Chat, then synthesis of the answer: onAiResult gets {"qid":..,"data":{"answer":..}}, then
     * onTtsResult the synthesis reply ({"voiceUrl":...}).
     */
    fun startWithGPTInternalOverseas(body: GPTInternalBody, onAiResult: (String) -> Unit, onTtsResult: (String) -> Unit) {
        scope.launch {
            // The reply's first choice is read from "message" (a whole reply) or else "delta" (a
            // streamed chunk). Example: {"choices":[{"message":{"content":"Hi"}}]} gives the
            // answer "Hi". A missing array, bad JSON or null reply gives "".
            OverseasChatClient.getInstance().postChat(body.chat) { result ->
                val answer = try {
                    val choice = JSONObject(result.orEmpty()).getJSONArray("choices").getJSONObject(0)
                    (choice.optJSONObject("message") ?: choice.optJSONObject("delta"))?.optString("content").orEmpty()
                } catch (e: Exception) {
                    ""
                }
                // The qid is the chat's requestId, else its param qId, else "".
                val qid = body.chat.requestId ?: body.chat.param?.qId.orEmpty()
                // onAiResult is called even when the answer is empty, e.g.
                // {"qid":"q1","data":{"answer":""}}.
                onAiResult(JSONObject().put("qid", qid).put("data", JSONObject().put("answer", answer)).toString())
                // Synthesis runs only for a non-empty answer. It uses a copy of the tts body with
                // both msg and text set to the answer, in a new coroutine, so the chat callback
                // returns without waiting for it.
                if (answer.isNotEmpty()) {
                    scope.launch { Audio2TextClient.getInstance().text2AudioSilky(body.tts.copy(msg = answer, text = answer), onTtsResult) }
                }
            }
        }
    }

    fun audio2TextRawOverseas(body: Audio2TextBodyRaw, callback: IChatCallback) {
        scope.launch {
            try {
                // Adapts the IChatCallback to the ISimpleCallback that the task expects,
                // forwarding success and failure unchanged.
                audio2TextRawOverseasTask(body, object : ISimpleCallback {
                    override fun onSuccess(data: String) = callback.onSuccess(data)

                    override fun onFail(code: Int, error: String) = callback.onFail(code, error)
                })
            } catch (e: Exception) {
                e.printStackTrace()
                callback.onFail(90000, e.message.orEmpty())
            }
        }
    }

    fun healthAnalysisWithBody(body: QueryBody<List<HealthDataBody>>, callback: ISimpleCallback) {
        // Same flow as translateWithBody, but against the health-analysis endpoint and with a
        // different event logger.
        scope.launch {
            try {
                val result = ApiClient.post("/dmp/llm/healthAnalysis") {
                    OverseaRequestParamsBuilder(AppContainer.getInstance().getCachedKeyResult(), this@AnalysisReporter).invoke(this)
                    setJsonBody(JsonUtils2.toJson(body))
                }.executeAwait(String::class.java)
                callback.onSuccess(result.orEmpty())
            } catch (e: Exception) {
                e.printStackTrace()
                callback.onFail(90000, e.message.orEmpty())
            }
            report(mutableListOf(EventTracker.track("healthAnalysisWithBody", body.deviceId)), HealthAnalysisLogger())
        }
    }

    /** Translates a recognized segment of the task body's stream translation; handler gets TranslateCallback's JSON. */
    fun processAsr(result: SmartRecognizeAsrResult, body: AiGcBody, handler: (String) -> Unit) {
        // The source language is the task's streamtrans.from when set; otherwise the recognized
        // language is mapped through LanguageUtils. The target is streamtrans.to, or "" when
        // absent. Example: with no streamtrans, a result in language L is translated from
        // toTargetLanguage(L) to "".
        val from = body.parameter?.streamtrans?.from ?: LanguageUtils.toTargetLanguage(result.language)
        val to = body.parameter?.streamtrans?.to.orEmpty()
        // Only onSuccess is overridden here, so a failed translation never reaches the handler.
        queryTranslate(
            QueryBody(listOf(TranslateBody(result.text, from, to)), DeviceUtils.getUniqueDeviceId()),
            object : ISimpleCallback {
                override fun onSuccess(data: String) {
                    // Only the first item's text is used; when it is null or empty, the handler is
                    // not called.
                    val translated = JsonUtils2.fromJson(data, TranslateModelResult::class.java).data?.firstOrNull()?.data
                    if (!translated.isNullOrEmpty()) TranslateCallback(result, handler, to).invoke(translated)
                }
            }
        )
    }

    fun handleSimultaneous(result: SmartRecognizeAsrResult, body: AiGcBody, handler: (String) -> Unit) =
        processAsr(result, body, handler)

    fun report(models: MutableList<AnalysisModel>, callback: (String) -> Unit) {
        // Each report is a separate fire-and-forget coroutine; its response goes to the callback,
        // usually a Log.d logger.
        scope.launch { uploadHmTask(callback, models) }
    }

    fun setAsrModel(model: AsrModel) {
        asrModel = model
    }

    /** Domestic real-time recognition of the audio given to writeRealTimeAsrByBytes. */
    fun startRealTimeAsr(call: IRealTimeCall) {
        // A running recognizer is cancelled first, so only one domestic session is live at a time.
        realTimeAsr?.cancel()
        // Results and close events go straight to the IRealTimeCall. onReady fires once the
        // recognizer has started; after that, the caller pushes audio through
        // writeRealTimeAsrByBytes.
        realTimeAsr = RealTimeAsr(asrModel, call::onResult, call::onClose).also { it.start { call.onReady(this) } }
    }

    /** Domestic real-time recognition of the microphone. */
    fun startRealTimeAsr(stream: MicroRecordStream, callback: ISimpleCallback) {
        realTimeAsr?.cancel()
        realTimeStream = stream
        // When the recognizer closes, it stops the microphone, so the stream does not outlive the
        // session.
        realTimeAsr = RealTimeAsr(asrModel, callback::onSuccess) { stream.stop() }.also {
            // The microphone starts only after the recognizer is ready. Each chunk goes through
            // writeRealTimeAsrByBytes with finish=false, so the cache copy also applies to
            // microphone audio.
            it.start { stream.start { bytes -> writeRealTimeAsrByBytes(bytes, false) } }
        }
    }

    fun stopRealTimeAsr() {
        // The microphone is stopped before finish, so no chunk is written after the recognizer is
        // told the input has ended.
        realTimeStream?.stop()
        realTimeStream = null
        realTimeAsr?.finish()
    }

    fun writeRealTimeAsrByBytes(bytes: ByteArray, finish: Boolean) {
        // The copy is appended, so the file keeps growing across sessions that share a language
        // code. Example: a language code "en" writes cacheDir/asr_en.pcm. The copy is made even
        // when no recognizer is running.
        if (asrAudioRecordEnabled) context?.let { File(it.cacheDir, "asr_${asrModel.language.code}.pcm").appendBytes(bytes) }
        realTimeAsr?.write(bytes)
        // finish=true ends input right after this last chunk; with no recognizer, both calls do
        // nothing.
        if (finish) realTimeAsr?.finish()
    }

    /** Overseas streamed recognition (Azure speech SDK); results as SpeechAsrStreamEngine's JSON. */
    fun startInternalAsrOverseas(model: AsrSilkyModel, callback: (String) -> Unit) {
        // Any previous engine is shut down first, so two overseas sessions never share the
        // overseasAsr field.
        stopInternalAsrOverseas()
        // The key and region come from the KeyResult cached by initMagicWithParams, so that call
        // is expected to have run before this one.
        val azure = AppContainer.getInstance().getCachedKeyResult().overseaConfigModel
        val engine = SpeechAsrStreamEngine(azure.apiKey, azure.area, model.expectLanguage)
        // The engine is stored before start runs in the coroutine, so writes from this point on
        // already reach it.
        overseasAsr = engine
        scope.launch {
            try {
                // Recognition JSON is passed through as is, with the second argument ignored. A
                // session stop becomes {"reason":"SessionStopped"}, an engine error becomes
                // {"error":…}, and a failure to start becomes {"error":"ASR_START_FAILED"}.
                engine.start(
                    { json, _ -> callback(json) },
                    { callback(JSONObject().put("reason", "SessionStopped").toString()) },
                    { error -> callback(JSONObject().put("error", error).toString()) },
                )
            } catch (e: Exception) {
                e.printStackTrace()
                callback(JSONObject().put("error", "ASR_START_FAILED").toString())
            }
        }
    }

    fun stopInternalAsrOverseas() {
        // The field is cleared synchronously, so writes made after this call are dropped while the
        // old engine is still being closed.
        val engine = overseasAsr ?: return
        overseasAsr = null
        scope.launch {
            try {
                // Input is marked finished before the engine is closed, and the two run in that
                // order; errors are only printed.
                engine.finishInput()
                engine.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun writeAsrInternalByBytesOverseas(bytes: ByteArray, finish: Boolean) {
        val engine = overseasAsr ?: return
        engine.write(bytes)
        // finish=true ends the input but leaves the engine open; only stopInternalAsrOverseas
        // closes and clears it.
        if (finish) engine.finishInput()
    }

    /** Overseas recognition of the microphone; callback gets {"text":..,"language":..} per phrase. */
    fun startSoftAsrByMicrophone(model: AsrSilkyModel, callback: (String) -> Unit) {
        // An earlier microphone session is stopped first, so only one recognizer and one stream
        // are live.
        stopSoftAsrByMicrophone()
        val recognizer = ContinuousSpeechRecognizer(object : ContinuousSpeechRecognizer.SpeechListener {
            override fun onConnected() {}
            override fun onHypothesis(text: String, language: String?) {}
            // Only final phrases reach the callback. When the recognizer reports no language, the
            // expected language is used, e.g. {"text":"hello","language":"en-US"}.
            override fun onRecognized(text: String, language: String?) {
                callback(JSONObject().put("text", text).put("language", language ?: model.expectLanguage).toString())
            }
            // Both no-match and error are reported as an empty string, so the caller cannot tell
            // them apart; the other events are ignored.
            override fun onNoMatch() = callback("")
            override fun onError(error: String) = callback("")
            override fun onDisconnected() {}
            override fun onSpeechEnd() {}
            override fun onSpeechStart() {}
        })
        // An empty expected language leaves the recognizer's language list unset.
        if (model.expectLanguage.isNotEmpty()) recognizer.setLanguages(listOf(model.expectLanguage))
        recognizer.startRecognition()
        microphoneAsr = recognizer
        // The microphone starts after recognition, and each chunk is sent with a null second
        // argument.
        microphone = MicroRecordStream().also { stream -> stream.start { bytes -> recognizer.sendAudio(bytes, null) } }
    }

    fun stopSoftAsrByMicrophone() {
        // The audio source stops before recognition, so no chunk reaches a stopped recognizer.
        microphone?.stop()
        microphone = null
        microphoneAsr?.stopRecognition()
        microphoneAsr = null
    }

    suspend fun audio2TextRawOverseasTask(
        body: Audio2TextBodyRaw,
        callback: ISimpleCallback
    ) {
        // Only success is forwarded, through SuccessForwarder. The event row is then built and
        // reported; an error while reporting is printed and does not reach the callback.
        Audio2TextClient.getInstance().transcribe(body, SuccessForwarder(callback))
        try {
            val row = LogUtils.createModel("audio2TextRawOverseas", body.tid)
            report(mutableListOf(row), BurialPointLogger)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun startRecognitionTask(
        body: AiGcBody,
        onData: (String) -> Unit,
        callback: IChatPictureCallback
    ) {
        // Stored so that AsrResultHandler and TranslateResultHandler can read the task's
        // stream-translation settings later.
        this.body = body
        val asr = body.asr
        // This is the AppServices recognizer, which is separate from the Decoder of getRecognizer;
        // IflytekResponseHandler releases it when it sees the final frame.
        val recognizer = AppServices.getRecognizer()
        recognizer.start(asr, IflytekResponseHandler(onData, this, body, callback))
    }

    suspend fun uploadHmTask(callback: (String) -> Unit, bodyModel: List<Any?>) {
        try {
            // The list is sent as a Gson JSON array through PostListWriter. A null response
            // reaches the callback as "", while a failure is only printed and the callback is not
            // called.
            val res = ApiClient.post("/data/upload/hm", PostListWriter(bodyModel))
                .executeAwait(String::class.java)
            callback.invoke(res ?: "")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Adapts an ISimpleCallback to a String-taking function; it can only signal success.
     */
    class SuccessForwarder(private val callback: ISimpleCallback) : Function1<String, Unit> {
        override fun invoke(result: String) {
            callback.onSuccess(result)
        }
    }

    /**
     * Logs each upload response under the "burialPoint" tag.
     */
    object BurialPointLogger : Function1<String, Unit> {
        override fun invoke(line: String) {
            Log.d("burialPoint", "audio2TextRawOverseas: $line")
        }
    }

    /**
     * Handles each frame of the speech-to-picture recognition, which is started by
     * startRecognitionTask.
     */
    class IflytekResponseHandler(
        private val onData: (String) -> Unit,
        private val reporter: AnalysisReporter,
        private val body: AiGcBody,
        private val callback: IChatPictureCallback
    ) : Function1<String, Unit> {
        override fun invoke(data: String) {
            // Every raw frame goes to onData first, even empty or unparsable ones.
            onData.invoke(data)
            try {
                // An empty frame, a non-zero code or a missing data block ends handling; any parse
                // error is caught by the outer catch and printed.
                if (data.length > 0) {
                    val iflytekResponseData = com.google.gson.Gson()
                        .fromJson(data, com.daltenix.ctc.base.IflytekResponseData::class.java)
                    if (iflytekResponseData.code == 0) {
                        val data = iflytekResponseData.data ?: return
                        val result = data.result
                        result?.let { iflytekResult ->
                            val dataText = iflytekResult.text
                            // A bad segment is printed and skipped, so the status check below
                            // still runs for this frame.
                            try {
                                reporter.getRecognizer().decode(dataText)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        // Status 2 is treated as the last frame. The decoder's text is read before
                        // discard clears it, and the AppServices recognizer is released after
                        // that.
                        if (data.status == 2) {
                            val result = reporter.getRecognizer().toResultString()
                            reporter.getRecognizer().discard()
                            AppServices.getRecognizer().release()
                            // For Chinese speech, the recognized text becomes the picture tag
                            // directly.
                            if (LanguageUtils.isChinese(body.asr.language)) {
                                val picture = body.picture
                                val params = picture.params
                                // When params is null, paramsCopy is null too, and sendPicture
                                // then sends an empty prompt.
                                val paramsCopy = params?.copy(tag = result)
                                val updatedPicture = picture.copy(params = paramsCopy)
                                // The copied body is used only for this request; reporter.body
                                // keeps the original.
                                val newBody = body.copy(picture = updatedPicture)
                                reporter.sendPicture(newBody.picture, callback)
                            } else {
                                // Other languages are first translated to English;
                                // ChatPictureTranslateCallback then builds the prompt from the
                                // translation.
                                val toTargetLanguage = LanguageUtils.toTargetLanguage(body.asr.language)
                                val translateBody = TranslateBody(
                                    result,
                                    toTargetLanguage,
                                    "en"
                                )
                                val queryBody = QueryBody(
                                    listOf(translateBody),
                                    DeviceUtils.getUniqueDeviceId()
                                )
                                reporter.queryTranslate(
                                    queryBody,
                                    ChatPictureTranslateCallback(body, reporter, callback)
                                )
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    class ChatPictureTranslateCallback(
        private val body: AiGcBody,
        private val reporter: AnalysisReporter,
        private val callback: IChatPictureCallback
    ) : ISimpleCallback {
        /**
         * An empty reply, a reply with neither code 0 nor success, or an empty first translation
         * is ignored, and no picture is requested.
         */
        override fun onSuccess(translateResult: String) {
            if (translateResult.isEmpty()) return
            val result =
                com.google.gson.Gson().fromJson(translateResult, TranslateModelResult::class.java)
            if (result != null && (result.code == 0 || result.success)) {
                result.data?.let { dataList ->
                    if (dataList.isNotEmpty()) {
                        dataList.firstOrNull()?.let { firstData ->
                            firstData.data?.let { translatedData ->
                                if (translatedData.isNotEmpty()) {
                                    // Any existing tag is placed before the translation. Example:
                                    // tag "cat" and translation "a red cat" give "cat a red cat";
                                    // with an empty or null tag, the prompt is just the
                                    // translation.
                                    val stringBuilder = StringBuilder()
                                    val tag = body.picture.params?.tag
                                    if (tag?.isNotEmpty() == true) {
                                        stringBuilder.append(body.picture.params?.tag)
                                        stringBuilder.append(' ')
                                    }
                                    stringBuilder.append(firstData.data)
                                    val finalText = stringBuilder.toString()
                                    val picture = body.picture
                                    val params = picture.params
                                    // Keeps the middle fields and clears the last one
                                    val paramsCopy = params?.let {
                                        // These positional arguments bind to the first six
                                        // constructor parameters in declaration order, so
                                        // reordering that constructor changes which field receives
                                        // the text.
                                        it.copy(
                                            finalText,
                                            it.component2(),
                                            it.component3(),
                                            it.component4(),
                                            it.component5(),
                                            null
                                        )
                                    }
                                    val updatedPicture = picture.copy(params = paramsCopy)
                                    val newBody = body.copy(picture = updatedPicture)
                                    reporter.sendPicture(newBody.picture, callback)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the overseas recognizer's JSON frames for speech-to-picture requests.
     */
    class OverseasSpeechResultHandler(
        private val onData: (String) -> Unit,
        private val reporter: AnalysisReporter,
        private val body: AiGcBody,
        private val callback: IChatPictureCallback
    ) : Function1<String, Unit> {
        override fun invoke(data: String) {
            // Each raw frame is forwarded to onData before it is parsed; non-JSON input is caught
            // and printed.
            onData.invoke(data)
            try {
                if (data.length > 0) {
                    val jsonObject = JSONObject(data)
                    // Only frames with reason "RecognizedSpeech" and non-empty text produce a
                    // picture request.
                    if (jsonObject.optString("reason", "") == "RecognizedSpeech") {
                        val asrResultText = jsonObject.optString("text", "")
                        if (!asrResultText.isNullOrEmpty()) {
                            val picture = body.picture
                            val overseas = picture.overseas
                            // The text becomes the first positional argument of Overseas.copy.
                            // When overseas is null, params is null, and sendOverseasPicture then
                            // falls back to a default Overseas, leaving the recognized text
                            // unused.
                            val params = overseas?.copy(asrResultText)
                            reporter.sendOverseasPicture(picture.copy(overseas = params), callback)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Handles simultaneous interpretation frames: every frame with status "0" is forwarded, and a
     * non-empty segment is then translated and spoken.
     */
    class AsrResultHandler(
        private val onAsrResult: (String) -> Unit,
        private val reporter: AnalysisReporter,
        private val onTransResult: (String) -> Unit,
        private val onTtsResult: (String) -> Unit
    ) : Function1<String, Unit> {
        override fun invoke(result: String) {
            try {
                val recognizeAsrResult = JsonUtils2.fromJson(result, SmartRecognizeAsrResult::class.java)
                // The status is compared as the string "0"; frames with any other status are
                // dropped without a callback.
                if (recognizeAsrResult.status == (0.toString())) {
                    onAsrResult.invoke(result)
                    if (recognizeAsrResult.text.length > 0) {
                        // This depends on startRecognitionTask having stored a body; any exception
                        // in this method, including the one !! throws when no body is stored, is
                        // caught and logged through LogUtils.
                        val body = reporter.getBody()!!
                        reporter.processAsr(recognizeAsrResult, body,
                            TranslateResultHandler(onTransResult, reporter, onTtsResult, recognizeAsrResult))
                    }
                }
            } catch (e: Exception) {
                LogUtils.log(e.stackTraceToString())
            }
        }
    }

    /**
     * Forwards a segment's translation JSON, then synthesizes its "translateText" using a voice
     * chosen by the task's target language.
     */
    class TranslateResultHandler(
        private val onTranslated: (String) -> Unit,
        private val reporter: AnalysisReporter,
        private val onTts: (String) -> Unit,
        private val result: SmartRecognizeAsrResult
    ) : Function1<String, Unit> {
        override fun invoke(transResult: String) {
            onTranslated.invoke(transResult)
            val jsonObject = org.json.JSONObject(transResult)
            // optString returns "" when the key is missing, so synthesis is still requested, with
            // empty text.
            val translateText = jsonObject.optString("translateText")
            val body = reporter.getBody()!!
            val to = body.parameter?.streamtrans?.to ?: ""
            val silkyConfig = Text2AudioSilkyConfig(to)
            val audioBody = Text2AudioSilkyBody(translateText, silkyConfig)
            // The reply is wrapped so that it carries the index of the segment being spoken.
            reporter.synthesizeSpeech(audioBody, TtsIndexedResultCallback(onTts, result))
        }
    }

    class TtsIndexedResultCallback(
        private val onTts: (String) -> Unit,
        private val result: SmartRecognizeAsrResult
    ) : Function1<String, Unit> {
        /**
         * Adds the segment's index, so replies from concurrent syntheses can be matched to their
         * segments. Example: a reply object with index 3 is passed on with an added "index":3. A
         * reply that is not JSON is logged and not passed on.
         */
        override fun invoke(ttsResult: String) {
            try {
                val jsonObject = JsonUtils2.fromJson(ttsResult, com.google.gson.JsonObject::class.java)
                jsonObject.addProperty("index", result.index)
                val resultMessage = JsonUtils2.toJson(jsonObject)
                onTts.invoke(resultMessage)
            } catch (e: Exception) {
                LogUtils.log(e.stackTraceToString())
            }
        }
    }

    class PostListWriter(private val bodyModel: List<Any?>) : Function1<RequestBuilder2, Unit> {
        override fun invoke(builder: RequestBuilder2) {
            // The whole list is serialized with a new Gson as the request's JSON body.
            builder.setJsonBody(com.google.gson.Gson().toJson(bodyModel))
        }
    }


    /**
     * A failed direct chat becomes onFail(90000, message); the event row is sent afterwards either
     * way, and errors while reporting are only printed.
     */
    @Suppress("unused")
    private fun chatThirdPartyRequest(chatBody: NetChatBody, resultCallback: IResultCallback) {
        try {
            OverseasChatClient.instanceLazy.sendDirectChat(
                chatBody,
                resultCallback
            )
        } catch (e: Exception) {
            e.printStackTrace()
            resultCallback.onFail(90000, e.message ?: "")
        }
        try {
            report(
                mutableListOf(
                    EventTracker.track(
                        "postChatThirdReq",
                        chatBody.requestId ?: ""
                    )
                )
            ) {
                Log.d("burialPoint", "chatWithBody: $it")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * This one takes no try of its own; text2Audio wraps it. A reporting error is printed and does
     * not reach the callback.
     */
    @Suppress("unused")
    private suspend fun text2AudioRequest(
        text2AudioBody: Text2AudioBody,
        resultCallback: ISimpleCallback
    ) {
        // The boolean option is left at its default value
        SpeechRepository.getInstance().text2Audio(
            text2AudioBody,
            callback = object : (String) -> Unit {
                override fun invoke(result: String) {
                    resultCallback.onSuccess(result)
                }
            }
        )
        try {
            report(
                mutableListOf(
                    EventTracker.track(
                        "text2Audio for baidu",
                        text2AudioBody.tid
                    )
                )
            ) {
                Log.d("burialPoint", "text2Audio: $it")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Cancellation is rethrown so that coroutine cancellation is not reported to the callback as a
     * chat failure; other errors become onFail(90000, …).
     */
    @Suppress("unused")
    private suspend fun chatWithBodyCall(chatBody: NetChatBody, resultCallback: IResultCallback) {
        try {
            OverseasChatClient.instanceLazy.sendChat(
                chatBody,
                resultCallback
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            resultCallback.onFail(90000, e.message ?: "")
        }
        try {
            report(
                mutableListOf(
                    EventTracker.track(
                        "postChatThirdReq",
                        chatBody.requestId ?: ""
                    )
                )
            ) {
                Log.d("burialPoint", "chatWithBody: $it")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The result reaches the callback directly from SpeechRepository, and an event row is reported
     * after the call returns.
     */
    @Suppress("unused")
    private suspend fun text2AudioAfterPlayRequest(
        text2AudioBody: Text2AudioBody,
        callback: (param: String) -> Unit
    ) {
        SpeechRepository.getInstance().text2AudioAfterPlay(
            text2AudioBody,
            callback
        )
        try {
            report(
                mutableListOf(EventTracker.track("text2AudioAfterPlay for baidu", text2AudioBody.tid))
            ) {
                Log.d("burialPoint", "text2AudioAfterPlay: $it")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * This takes its scope as a parameter, so the main-thread switch uses whichever scope the
     * caller passes in, here the shared IO scope.
     */
    @Suppress("unused")
    private fun chatBodyRequestCall(
        scope: CoroutineScope,
        reqBody: ChatBodyRequest,
        callback: ISimpleCallback
    ) {
        // The result is handed back on the main thread
        ChatBodyRepository.getInstance().requestChatBody(
            reqBody,
            object : (String) -> Unit {
                override fun invoke(result: String) {
                    scope.launch(Dispatchers.Main) {
                        callback.onSuccess(result)
                    }
                }
            }
        )
    }

    /**
     * The request passes only the body's lan and tex to convert; the tid is used only for the
     * event row.
     */
    @Suppress("unused")
    private fun text2AudioOverseasRequest(
        text2AudioBody: Text2AudioBody,
        callback: (param: String) -> Unit
    ) {
        val audio2TextClient = Audio2TextClient.getInstance()
        audio2TextClient.convert(text2AudioBody.lan, text2AudioBody.tex,callback )
        try {
            report(
                mutableListOf(
                    EventTracker.track(
                        "text2AudioAfterPlayOverseas",
                        text2AudioBody.tid
                    )
                )
            ) {
                Log.d("burialPoint", "text2AudioAfterPlayOverseas: $it")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Serializes the list to a JSON array with a new Gson and passes the text to the callback on
     * the calling thread.
     */
    private fun listToJsonCall(callback: (param: String) -> Unit, list: List<Any?>) {
        val gson = Gson()
        callback.invoke(gson.toJson(list))
    }
}
