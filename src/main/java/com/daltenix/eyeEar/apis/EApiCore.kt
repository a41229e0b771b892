/*
 * Gives the rest of the app one shared entry point to its remote services: chat, speech synthesis
 * and recognition, simultaneous interpretation, memory records, meeting summaries, image and video
 * generation, music playback and realtime multimodal sessions. Many entry points first check a
 * DeviceCapability flag in the AppConfig settings. When the flag is off they log it and either
 * return quietly or pass the unsupported message to the caller's own callback. One-shot requests
 * are launched on a lazily built IO coroutine scope and handed to top-level functions imported
 * under run-prefixed aliases, or to Action objects that are built and invoked at once. Streaming,
 * session and music work goes to helper singletons that keep their own state, so each start, write
 * and stop call must go to the same helper family.
 */
package com.daltenix.eyeEar.apis

import android.app.Activity
import android.content.Context
import com.daltenix.eyeEar.apis.addMemory as runAddMemory
import com.daltenix.eyeEar.apis.chatWithBodyOverseasNew as runChatWithBodyOverseasNew
import com.daltenix.eyeEar.apis.chatWithBodyV2 as runChatWithBodyV2
import com.daltenix.eyeEar.apis.createImageToVideo as runCreateImageToVideo
import com.daltenix.eyeEar.apis.createInviteLink as runCreateInviteLink
import com.daltenix.eyeEar.apis.createLLMSession as runCreateLLMSession
import com.daltenix.eyeEar.apis.fetchMemoryRequest as runFetchMemory
import com.daltenix.eyeEar.apis.imageToImageRequest as runImageToImage
import com.daltenix.eyeEar.apis.initCoreRequest as runInitCore
import com.daltenix.eyeEar.apis.longFileAsrOverseasRequest as runLongFileAsrOverseas
import com.daltenix.eyeEar.apis.queryImageToVideo as runQueryImageToVideo
import com.daltenix.eyeEar.apis.queryMeetingSummary as runQueryMeetingSummary
import com.daltenix.eyeEar.apis.queryMeetingSummaryByAi as runQueryMeetingSummaryByAi
import com.daltenix.eyeEar.apis.queryMeetingSummaryByTaksId as runQueryMeetingSummaryByTaksId
import com.daltenix.eyeEar.apis.queryMeetingSummaryTemp as runQueryMeetingSummaryTemp
import com.daltenix.eyeEar.apis.queryTranTask as runQueryTranTask
import com.daltenix.eyeEar.apis.recognitionImage as runRecognitionImage
import com.daltenix.eyeEar.apis.recognitionImageV2 as runRecognitionImageV2
import com.daltenix.eyeEar.apis.text2AudioInternalOverseas as runText2AudioInternalOverseas
import com.daltenix.eyeEar.apis.textToImageCall as runTextToImage
import com.daltenix.eyeEar.apis.translateImageCall as runTranslateImage
import com.daltenix.eyeEar.apis.translateImageV2Call as runTranslateImageV2
import com.daltenix.eyeEar.apis.translateOverseasCall as runTranslateOverseas
import com.daltenix.eyeEar.config.AppConfig
import com.daltenix.eyeEar.cores.EyeEarCore
import com.daltenix.eyeEar.data.AsrAudioEnhancementResult
import com.daltenix.eyeEar.data.AsrSilkyModel
import com.daltenix.eyeEar.data.ChatBodyRequest
import com.daltenix.eyeEar.data.DenoiseFileResult
import com.daltenix.eyeEar.data.GeneratedImageData
import com.daltenix.eyeEar.data.ImageToImageBody
import com.daltenix.eyeEar.data.ImageToVideoBody
import com.daltenix.eyeEar.data.ImageToVideoStatusData
import com.daltenix.eyeEar.data.ImageToVideoTaskData
import com.daltenix.eyeEar.data.InitBody
import com.daltenix.eyeEar.data.LargeModel
import com.daltenix.eyeEar.data.MeetingSummaryBody
import com.daltenix.eyeEar.data.MemoryData
import com.daltenix.eyeEar.data.MemorySource
import com.daltenix.eyeEar.data.MemoryType
import com.daltenix.eyeEar.data.NetChatBody
import com.daltenix.eyeEar.data.PhotoTranslateData
import com.daltenix.eyeEar.data.RecognitionImageBody
import com.daltenix.eyeEar.data.RecognitionImageBodyV2
import com.daltenix.eyeEar.data.Session
import com.daltenix.eyeEar.data.SimultaneousInterpretationStreamtrans
import com.daltenix.eyeEar.data.SimultaneousInterpretationV5Capabilities
import com.daltenix.eyeEar.data.SimultaneousInterpretationV5Request
import com.daltenix.eyeEar.data.SmartConfigModel
import com.daltenix.eyeEar.data.SmartOptionModel
import com.daltenix.eyeEar.data.TaskBody
import com.daltenix.eyeEar.data.TaskInfoBody
import com.daltenix.eyeEar.data.TencentVoiceConfigModel
import com.daltenix.eyeEar.data.Text2AudioSilkyBody
import com.daltenix.eyeEar.data.TextToImageBody
import com.daltenix.eyeEar.data.TranslateBody
import com.daltenix.eyeEar.helpers.HoinetHelper
import com.daltenix.eyeEar.helpers.SmartSessionManager
import com.daltenix.eyeEar.helpers.SpeechSessionClient
import com.daltenix.eyeEar.helpers.SpeechTaskManager
import com.daltenix.eyeEar.helpers.SpeechTranslationHelper
import com.daltenix.eyeEar.helpers.mluo.MluoNetworkDetail
import com.daltenix.eyeEar.helpers.mluo.MluoNetworkState
import com.daltenix.eyeEar.helpers.qmusic.QMusicSearchType
import com.daltenix.eyeEar.helpers.qmusic.QmusicHelper
import com.daltenix.eyeEar.interfaces.IAbaseSmart
import com.daltenix.eyeEar.interfaces.IPollingEvent
import com.daltenix.eyeEar.interfaces.IQMusicCallback
import com.daltenix.eyeEar.interfaces.IResultCallback
import com.daltenix.eyeEar.interfaces.ISimpleCallback
import com.daltenix.eyeEar.types.MGAudioInputMode
import com.daltenix.eyeEar.utils.DelayUtils
import com.daltenix.eyeEar.utils.LanguageNormalizer
import com.daltenix.eyeEar.utils.LogUtils
import com.tencent.qqmusic.third.api.contract.Data
import java.net.URI
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * Singleton: the constructor is private and the only instance is built by Helper and reached
 * through get(). The only state held here is the coroutine scope and the capabilities HTTP client;
 * session, stream and task state lives in the helpers it forwards to.
 */
class EApiCore private constructor() {

    /**
     * Built on the first launch. The SupervisorJob keeps one failed request from cancelling the
     * scope or other requests in flight. Nothing in this class cancels the scope, so launched work
     * runs until it completes.
     */
    private val mCoroutineScope: CoroutineScope by lazy(mode = LazyThreadSafetyMode.NONE) {
        createCoroutineScope()
    }

    /**
     * Runs once, when Helper constructs the single instance.
     */
    init {
        DelayUtils.delay()
    }

    /**
     * Work launched here runs on the IO dispatcher, so callbacks fired from it arrive off the main
     * thread unless the called code switches threads.
     */
    private fun createCoroutineScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Reads the AppConfig settings on every call, so a capability change takes effect on the next
     * entry-point call without rebuilding this object. A false result is logged with the same
     * message that callers receive from requireCapability.
     */
    private fun hasCapability(capability: DeviceCapability): Boolean {
        val settings = AppConfig.settings.get().keyResult()
        val supported = settings.supportFun.supports(capability)
        if (!supported) {
            LogUtils.log(unsupportedCapabilityMessage(capability))
        }
        return supported
    }

    /**
     * Used by entry points that owe the caller an answer. On false it has already called
     * onUnsupported with the capability message, so the caller must return at once. Entry points
     * that hand nothing back use hasCapability instead and stay silent apart from the log.
     */
    private fun requireCapability(
        capability: DeviceCapability,
        onUnsupported: (String) -> Unit,
    ): Boolean {
        if (hasCapability(capability)) return true
        onUnsupported(unsupportedCapabilityMessage(capability))
        return false
    }

    /**
     * Shared launcher for the image and video calls. Inside the scope,
     * launchImageGenerationRequest runs the suspend request and receives both callbacks. No
     * DeviceCapability is checked on this path.
     */
    private fun <T> launchImageGeneration(
        onSuccess: (T) -> Unit,
        onError: (String, Int) -> Unit,
        request: suspend () -> T,
    ) {
        mCoroutineScope.launch {
            launchImageGenerationRequest(request, onSuccess, onError)
        }
    }

    /**
     * 同声传译语言能力查询使用的 OkHttpClient。
     */
    internal val v5CapabilitiesClient: OkHttpClient by lazy {
        // Uses the default synchronized lazy, so concurrent first callers share one client
        // instance.
        createV5CapabilitiesClient()
    }

    /**
     * 由 V5 的 ws/wss 地址得到能力查询接口地址（ws→http，wss→https）。
     */
    internal fun v5CapabilitiesUrl(wsUrl: String): String {
        // URI parsing throws URISyntaxException for a malformed address before the scheme check is
        // reached.
        val uri = URI(wsUrl)
        // The scheme is matched case-insensitively with the root locale. WSS maps to https and ws
        // to http, while http and https pass through unchanged. Any other scheme, or a missing
        // one, throws.
        val scheme = when (uri.scheme?.lowercase(Locale.ROOT)) {
            "ws" -> "http"
            "wss" -> "https"
            "http" -> "http"
            "https" -> "https"
            else -> throw IllegalStateException("unsupported V5 URL scheme")
        }
        // A URI without an authority part, for example one lacking the double slash, has a null
        // host and is rejected here.
        if (uri.host.isNullOrBlank()) {
            throw IllegalStateException("missing V5 URL host")
        }
        // Only the scheme, host and port are kept; the original path, query and fragment are
        // replaced. Example: a wss address on host h, port 8443, path /v5 becomes https on host h,
        // port 8443, path /api/capabilities, query serviceLine=speech_translation. With no
        // explicit port, uri.port is -1 and the rebuilt URI carries no port.
        return URI(
            scheme,
            null,
            uri.host,
            uri.port,
            "/api/capabilities",
            "serviceLine=speech_translation",
            null,
        ).toString()
    }

    // 视频通话鉴权信息
    data class CallAuthInfo(
        val appId: String?,
        val secretKey: String?,
        val userId: String?,
        val supported: Boolean = false,
        val unsupportedReason: String? = null,
    )

    /**
     * Holds the default auth user id and the accessor for the single instance.
     */
    companion object {
        /**
         * 鉴权接口默认的第三方用户标识。
         */
        private const val DEFAULT_THIRD_USER_ID: String = "AAAAAA5"

        /**
         * Delegates to Helper.instance, whose object initializer constructs the one EApiCore the
         * first time Helper is touched. get() only returns that instance.
         */
        private val instance: EApiCore by lazy { Helper.instance }
        fun get(): EApiCore {
            return instance
        }
    }

    /**
     * JVM class initialization of this object runs EApiCore() once, even when several threads
     * touch it first at the same time.
     */
    object Helper {
        val instance: EApiCore = EApiCore()
    }

    /**
     * 初始化
     *
     * @param body 初始化参数
     * @param authUserId 鉴权接口必填的第三方用户标识
     * @param onSuccess 成功回调，整型返回类型码
     * @param onFail 失败回调
     */
    fun initCore(
        body: InitBody,
        authUserId: String = DEFAULT_THIRD_USER_ID,
        onSuccess: (Int) -> Unit,
        onFail: (String) -> Unit
    ) {
        // If the realtime multimodal session is open, it is closed before re-initialising.
        // sessionIsCreated returns false when MULTIMODAL is unsupported, and nothing is closed
        // then. The Session passed to stopSession is newly built, with a 32-character id made from
        // a random UUID with its dashes removed.
        if (sessionIsCreated()) {
            val sessionId = UUID.randomUUID().toString().replace("-", "")
            val session = Session(sessionId)
            stopSession(session)
        }
        // No capability gate applies to init. The request runs asynchronously, so initCore returns
        // before either callback fires. runInitCore takes onFail before onSuccess.
        mCoroutineScope.launch {
            runInitCore(body, authUserId, onFail, onSuccess)
        }
    }

    /**
     * 添加轮询事件
     */
    fun addPollingEvent(event: IPollingEvent) {
        // The registration is kept by HoinetHelper. No capability gate applies to adding or
        // removing polling events.
        HoinetHelper.get().addPollingEvent(event)
    }

    /**
     * 移除轮询事件
     */
    fun removePollingEvent(event: IPollingEvent) {
        HoinetHelper.get().removePollingEvent(event)
    }

    /**
     * 聊天接口（海外）
     *
     * @param body 聊天请求参数
     * @param call 结果回调
     */
    fun chatWithBodyOverseasNew(body: NetChatBody, call: IResultCallback) {
        // When AI is unsupported, call.onFail receives code -1 and the message, and no request is
        // launched.
        if (!requireCapability(DeviceCapability.AI) { message ->
                call.onFail(-1, message)
            }) return

        mCoroutineScope.launch {
            runChatWithBodyOverseasNew(body, call)

        }
    }

    /**
     * 聊天接口
     *
     * @param body 聊天请求参数
     * @param block 回调
     */
    fun chatWithBodyV2(body: ChatBodyRequest, block: ISimpleCallback) {
        // When AI is unsupported, the capability message arrives through block.onSuccess and no
        // request is launched.
        if (!requireCapability(DeviceCapability.AI) { message ->
                block.onSuccess(message)
            }) return

        mCoroutineScope.launch {
            runChatWithBodyV2(body, block)
        }
    }

    /**
     * 文字转语音
     *
     * @param body 语音请求参数
     * @param onByteResult 音频数据流
     * @param  onFinish   (true:成功、false:失败)
     */
    fun text2AudioInternalOverseas(

        body: Text2AudioSilkyBody,
        onByteResult: (ByteArray) -> Unit,
        onFinish: (Boolean) -> Unit
    ) {
        // When TTS is unsupported, onFinish(false) is called and onByteResult never fires. The
        // capability message itself is not passed on.
        if (!requireCapability(DeviceCapability.TTS) {
                onFinish(false)
            }) return

        // Audio chunks and the final status arrive from the IO scope through
        // runText2AudioInternalOverseas.
        mCoroutineScope.launch {
            runText2AudioInternalOverseas(body, onByteResult, onFinish)
        }
    }

    /**
     * 设置内部语音识别参数
     *
     * @param asrModel 语音识别模型参数
     */
    fun setInternalAsrOverseas(asrModel: AsrSilkyModel) {
        // Ignored, apart from the log line, when ASR is unsupported. The stored model is the one
        // startInternalAsrOverseas falls back to.
        if (!hasCapability(DeviceCapability.ASR)) return
        SpeechTranslationHelper.get().asrModel = asrModel
    }

    /**
     * 启动内部语音识别
     *
     * @param asrModel 语音识别模型参数，为空时使用已设置的参数
     * @param onResult 结果回调
     */
    fun startInternalAsrOverseas(
        asrModel: AsrSilkyModel? = null,
        onResult: (String) -> Unit
    ) {
        // When ASR is unsupported, the capability message goes to onResult, the same callback that
        // later carries recognition text.
        if (!requireCapability(DeviceCapability.ASR, onResult)) return
        // An explicit asrModel applies to this call only and is not saved by this method. Without
        // one, the model last set through setInternalAsrOverseas is used.
        val config = (asrModel ?: SpeechTranslationHelper.get().asrModel)
        // Example: a model whose language is empty starts recognition in zh-CN, while en-US is
        // passed through unchanged. Only the language reaches the helper from here.
        val language = config.language.ifEmpty { "zh-CN" }
        SpeechTranslationHelper.get().startSpeechRecognition(
            language = language,
            onResultString = onResult
        )
    }

    /**
     * 推送语音识别字节数据
     *
     * @param bytes 音频文件byte流
     * @param isFinish true为结束持续输入bytes流
     */
    fun writeAsrInternalByBytesOverseas(bytes: ByteArray, isFinish: Boolean = false) {
        if (!hasCapability(DeviceCapability.ASR)) return
        // Bytes are dropped without any callback when ASR is unsupported.
        SpeechTranslationHelper.get().pushMicAudio(bytes, isFinish)
    }

    /**
     * 关闭内部语音识别
     */
    fun stopInternalAsrOverseas() {
        if (!hasCapability(DeviceCapability.ASR)) return
        // Cancels the helper's recognition session. The gate makes this a no-op when ASR is off.
        SpeechTranslationHelper.get().cancelSession()
    }


    /**
     * 创建语音识别任务
     *
     * @param body 语音请求参数
     */
    fun createTranTask(
        body: TaskBody,
        onBlock: (String) -> Unit,
    ) {
        // onBlock is the only channel back to the caller: it receives the capability message or,
        // later, the action's results. CreateTranTaskAction is constructed and invoked immediately
        // inside the coroutine.
        if (!requireCapability(DeviceCapability.ASR, onUnsupported = onBlock)) return
        mCoroutineScope.launch {
            CreateTranTaskAction(body, onBlock)()
        }
    }

    /**
     * 创建语音识别远程接口（增加转圈方式）
     */
    fun createTaskAfterWheel(
        body: TaskBody,
        onBlock: (String) -> Unit,
    ) {
        // Same gating and launch pattern as createTranTask, but it runs
        // CreateTaskAfterWheelAction.
        if (!requireCapability(DeviceCapability.ASR, onUnsupported = onBlock)) return
        mCoroutineScope.launch {
            CreateTaskAfterWheelAction(body, onBlock)()
        }
    }

    /**
     * 语音识别结果查询接口（远程文件）
     *
     * @param body 任务响应数据类
     */
    fun queryTranTask(
        body: TaskInfoBody,
        onBlock: (String) -> Unit,
    ) {
        // Unsupported ASR is reported through onBlock and no query is launched.
        if (!requireCapability(DeviceCapability.ASR, onUnsupported = onBlock)) return
        mCoroutineScope.launch {
            runQueryTranTask(body, onBlock)
        }
    }

    /**
     * 长语音识别（海外多语种版）
     */
    fun longFileAsrOverseas(
        asrModel: AsrSilkyModel? = null,
        filePath: String,
        maxSpeakers: Int?,
        qid: String?,
        onResult: (resultStr: String) -> Unit,
        onError: (errorString: String, errorCode: Int) -> Unit
    ) {
        // Convenience overload: forwards with targetLanguage set to null and every other argument
        // unchanged.
        longFileAsrOverseas(asrModel, null, filePath, maxSpeakers, qid, onResult, onError)
    }

    /**
     * 长语音识别（海外多语种版，可指定目标语言）
     */
    fun longFileAsrOverseas(
        asrModel: AsrSilkyModel? = null,
        targetLanguage: String?,
        filePath: String,
        maxSpeakers: Int?,
        qid: String?,
        onResult: (resultStr: String) -> Unit,
        onError: (errorString: String, errorCode: Int) -> Unit
    ) {
        // Without ASR, the message goes to onError with code -1 and nothing is launched.
        if (!hasCapability(DeviceCapability.ASR)) {
            val message = unsupportedCapabilityMessage(DeviceCapability.ASR)
            onError(message, -1)
            return
        }
        // A null qid is replaced by a random UUID in its dashed 36-character form. The request
        // carries this id, but it is not returned to the caller.
        val taskId = qid ?: UUID.randomUUID().toString()
        // A null maxSpeakers defaults to 2. Example: null logs input null and sent value 2, while
        // 4 logs 4 and 4.
        val finalMaxSpeakers = maxSpeakers ?: 2
        LogUtils.log(
            "longFileAsr maxSpeakers 入参=${maxSpeakers}, 实际发送(definition)=${finalMaxSpeakers}"
        )
        mCoroutineScope.launch {
            // The named arguments map the caller's onError to the request function's onFail.
            runLongFileAsrOverseas(
                asrModel = asrModel,
                targetLanguage = targetLanguage,
                filePath = filePath,
                maxSpeakers = finalMaxSpeakers,
                qid = taskId,
                onResult = onResult,
                onFail = onError,
            )
        }
    }


    /**
     * 纯推流语音翻译（type: streamtrans）
     *
     * @param body streamtrans 请求体
     * @param onResultAudioBytes 翻译结果 PCM 音频回调
     * @param onError 错误回调
     */
    fun startSimultaneousInterpretation(
        body: SimultaneousInterpretationStreamtrans,
        onResultAudioBytes: (ByteArray, idStr: String, recognizedText: String, sequence: Int) -> Unit,
        onError: (String) -> Unit,
        onSessionStarted: () -> Unit = {},
        onSessionStopped: () -> Unit = {},
        onNative: (idStr: String,outputTxt: String, outputAudioType: String,sequence: Int) -> Unit = { _, _, _,_ -> },
        onTranslated: (
            idStr: String,
            translations: Map<String, String>,
            qid: String,
            sequence: Int,
            text: String
        ) -> Unit = { _, _, _, _, _ -> },

    ) {
        // Without SIMULTANEOUS, onError receives the message and the stream session is not
        // started. The caller's onNative is passed as the helper's onResultTexts.
        if (!requireCapability(DeviceCapability.SIMULTANEOUS, onError)) return
        SpeechTranslationHelper.get().startStreamInterpretation(
            body = body,
            onResultAudioBytes = onResultAudioBytes,
            onError = onError,
            onSessionStarted = onSessionStarted,
            onSessionStopped = onSessionStopped,
            onResultTexts = onNative,
            onTranslated = onTranslated
        )
    }

    fun startSimultaneousInterpretationOverseas(
        body: SimultaneousInterpretationStreamtrans,
        onResultAudioBytes: (ByteArray, idStr: String, recognizedText: String, sequence: Int) -> Unit,
        onError: (String) -> Unit,
        onSessionStarted: () -> Unit = {},
        onSessionStopped: () -> Unit = {},
        onNative: (idStr: String,outputTxt: String, outputAudioType: String,sequence: Int) -> Unit = { _, _, _,_ -> },
        onTranslated: (
            idStr: String,
            translations: Map<String, String>,
            qid: String,
            sequence: Int,
            text: String
        ) -> Unit = { _, _, _, _, _ -> },

        ) {
        // Same body as startSimultaneousInterpretation. Both start the helper's pushed-stream
        // interpretation and share its write and stop methods.
        if (!requireCapability(DeviceCapability.SIMULTANEOUS, onError)) return
        SpeechTranslationHelper.get().startStreamInterpretation(
            body = body,
            onResultAudioBytes = onResultAudioBytes,
            onError = onError,
            onSessionStarted = onSessionStarted,
            onSessionStopped = onSessionStopped,
            onResultTexts = onNative,
            onTranslated = onTranslated
        )

    }


    /**
     * 启动同声传译并推流语音翻译（type: streamtrans）——麦克风版。
     *
     * 与 [startSimultaneousInterpretationOverseas] 的区别：
     * 音频源从「推流」改为「内置麦克风」。
     * 停止请调用 [stopSimultaneousInterpretationByMicrophone]。
     *
     * @param body streamtrans 请求体
     * @param onResultAudioBytes 翻译结果 PCM 音频回调
     * @param onError 错误回调
     */
    fun startSimultaneousInterpretationByMicrophone(
        body: SimultaneousInterpretationStreamtrans,
        onResultAudioBytes: (
            ByteArray,
            idStr: String,
            recognizedText: String,
            sequence: Int
        ) -> Unit,
        onError: (String) -> Unit,
        onSessionStarted: () -> Unit = {},
        onSessionStopped: () -> Unit = {},
        onNative: (
            idStr: String,
            outputTxt: String,
            outputAudioType: String,
            sequence: Int
        ) -> Unit = { _, _, _, _ -> },
        onTranslated: (
            idStr: String,
            translations: Map<String, String>,
            qid: String,
            sequence: Int,
            text: String
        ) -> Unit = { _, _, _, _, _ -> },
    ) {
        // Uses the helper's microphone path, so audio is captured inside the helper rather than
        // pushed through write calls. This path pairs with stopMicInterpretation, not
        // stopStreamInterpretation.
        if (!requireCapability(DeviceCapability.SIMULTANEOUS, onError)) return
        SpeechTranslationHelper.get().startMicInterpretation(
            body = body,
            onResultAudioBytes = onResultAudioBytes,
            onError = onError,
            onSessionStarted = onSessionStarted,
            onSessionStopped = onSessionStopped,
            onResultTexts = onNative,
            onTranslated = onTranslated,
        )
    }

    /**
     * 停止麦克风同传。需在 [startSimultaneousInterpretationByMicrophone] 之后调用。
     */
    fun stopSimultaneousInterpretationByMicrophone() {
        if (!hasCapability(DeviceCapability.SIMULTANEOUS)) return
        // Does nothing, apart from the log, when SIMULTANEOUS is unsupported.
        SpeechTranslationHelper.get().stopMicInterpretation()
    }

    /**
     * 按任务启动同声传译，等同于 [startSimultaneousInterpretationByMsSdk]。
     *
     * @return 本轮翻译 taskId
     */
    fun startSimultaneosInterpretationOverseasTask(
        simultaneousModel: SimultaneousInterpretationStreamtrans,
        onResultAudioBytes: (ByteArray, idStr: String, recognizedText: String, sequence: Int) -> Unit,
        onError: (String) -> Unit,
        onSessionStarted: () -> Unit = {},
        onSessionStopped: () -> Unit = {},
        onResultNative: (idStr: String, outputTxt: String, outputAudioType: String, sequence: Int) -> Unit = { _, _, _, _ -> },
        onResultTranslated: (
            idStr: String,
            translations: Map<String, String>,
            qid: String,
            sequence: Int,
            text: String,
        ) -> Unit = { _, _, _, _, _ -> },
        onFinish: () -> Unit,
    ): String {
        // The arguments are passed by position, so their order must keep matching the parameter
        // list of startSimultaneousInterpretationByMsSdk.
        return startSimultaneousInterpretationByMsSdk(
            simultaneousModel,
            onResultAudioBytes,
            onError,
            onSessionStarted,
            onSessionStopped,
            onResultNative,
            onResultTranslated,
            onFinish
        )
    }

    /**
     * MS SDK 同传。
     *
     * @return 本轮翻译 taskId；外部可用于停止其中的单条任务。
     */
    fun startSimultaneousInterpretationByMsSdk(
        body: SimultaneousInterpretationStreamtrans,
        onResultAudioBytes: (ByteArray, idStr: String, recognizedText: String, sequence: Int) -> Unit,
        onError: (String) -> Unit,
        onSessionStarted: () -> Unit = {},
        onSessionStopped: () -> Unit = {},
        onNative: (idStr: String, outputTxt: String, outputAudioType: String, sequence: Int) -> Unit = { _, _, _, _ -> },
        onTranslated: (
            idStr: String,
            translations: Map<String, String>,
            qid: String,
            sequence: Int,
            text: String,
        ) -> Unit = { _, _, _, _, _ -> },
        onFinish: () -> Unit,
    ): String {
        // An empty string means nothing was started because SIMULTANEOUS is off; onError has
        // already received the message.
        if (!requireCapability(DeviceCapability.SIMULTANEOUS, onError)) return ""
        val mgr = SpeechTaskManager.get()
        // The task id comes from body.qid, and the returned value is whatever startStream reports.
        // That value is the id to pass to writeSimultaneousInterpretationByMsSdk and
        // stopSimultaneousInterpretationByMsSdk.
        return mgr.startStream(
            taskId = body.qid,
            body = body,
            onResultAudioBytes = onResultAudioBytes,
            onResultTexts = onNative,
            onTranslated = onTranslated,
            onSessionStarted = onSessionStarted,
            onSessionStopped = onSessionStopped,
            onError = onError,
            onFinish = onFinish,
        )
    }

    /**
     * V5 同声传译启动接口。
     *
     * @return 本轮翻译 taskId；配置不可用时回调 onError 并返回空串。
     */
    fun startSimultaneousInterpretationV5(
        body: SimultaneousInterpretationV5Request,
        onResultAudioBytes: (ByteArray, idStr: String, recognizedText: String, sequence: Int) -> Unit,
        onError: (String) -> Unit,
        onSessionStarted: () -> Unit = {},
        onSessionStopped: () -> Unit = {},
        onNative: (idStr: String, outputTxt: String, outputAudioType: String, sequence: Int) -> Unit = { _, _, _, _ -> },
        onTranslated: (
            idStr: String,
            translations: Map<String, String>,
            qid: String,
            sequence: Int,
            text: String,
        ) -> Unit = { _, _, _, _, _ -> },
        onFinish: () -> Unit,
        onAsrDraft: (taskId: String, text: String, seq: Int) -> Unit = { _, _, _ -> },
        onAsrFinal: (taskId: String, text: String, seq: Int) -> Unit = { _, _, _ -> },
        onTtsChunk: (ByteArray, taskId: String, seq: Int, isLast: Boolean) -> Unit = { _, _, _, _ -> },
        onNetworkState: (MluoNetworkState, MluoNetworkDetail) -> Unit = { _, _ -> },
    ): String {
        // Two cases return empty: the capability is off, or the manager gives a null or empty id.
        // In both, onError has fired first with a message.
        if (!requireCapability(DeviceCapability.SIMULTANEOUS, onError)) return ""
        // The manager owns the V5 session and its callbacks. The returned id keys every later
        // write, stop and TTS update for this session.
        val taskId = SpeechTaskManager.get().startV5Session(
            body = body,
            onResultAudioBytes = onResultAudioBytes,
            onResultTexts = onNative,
            onTranslated = onTranslated,
            onAsrDraft = onAsrDraft,
            onAsrFinal = onAsrFinal,
            onTtsChunk = onTtsChunk,
            onNetworkState = onNetworkState,
            onSessionStarted = onSessionStarted,
            onSessionStopped = onSessionStopped,
            onError = onError,
            onFinish = onFinish,
        )
        // A null or empty id is reported as unavailable realtime config and is normalized to an
        // empty string for the caller.
        if (taskId.isNullOrEmpty()) {
            onError("Mluo V5 realtime config unavailable")
            return ""
        }
        return taskId
    }

    /**
     * 写入 V5 同声传译 PCM 音频流。
     *
     * 调用方：传 `startSimultaneousInterpretationV5` 返回的 taskId。
     */
    fun writeSimultaneousInterpretationV5(data: ByteArray, finish: Boolean = false, taskId: String?) {
        if (!hasCapability(DeviceCapability.SIMULTANEOUS)) return
        // Routed by taskId through writeAudio. MS SDK tasks use writeAudioToTask instead, so each
        // id belongs to the write and stop methods of the family that started it.
        SpeechTaskManager.get().writeAudio(data, finish, taskId)
    }

    /**
     * 停止 V5 同声传译任务。
     */
    fun stopSimultaneousInterpretationV5(taskId: String?) {
        if (!hasCapability(DeviceCapability.SIMULTANEOUS)) return
        // stopTask ends V5 tasks. MS SDK tasks are stopped through stopFallbackTask in
        // stopSimultaneousInterpretationByMsSdk.
        SpeechTaskManager.get().stopTask(taskId)
    }

    /**
     * 开关 V5 同声传译任务的语音播报。
     */
    fun updateSimultaneousInterpretationV5Tts(taskId: String?, enabled: Boolean) {
        if (!hasCapability(DeviceCapability.SIMULTANEOUS)) return
        // Switches playback for one task. Ignored when SIMULTANEOUS is off.
        SpeechTaskManager.get().setAudioEnabled(taskId, enabled)
    }

    /**
     * 设置 V5 同声传译任务的语音播报语速。
     */
    fun updateSimultaneousInterpretationV5TtsSpeechRate(taskId: String?, rate: Float): Boolean {
        if (!hasCapability(DeviceCapability.SIMULTANEOUS)) return false
        // Returns false when the capability is off; otherwise passes through the manager's result
        // from setGain.
        return SpeechTaskManager.get().setGain(taskId, rate)
    }

    /**
     * 设置 V5 同声传译任务的语音播报音色。
     */
    fun updateSimultaneousInterpretationV5TtsVoice(taskId: String?, voiceId: String): Boolean {
        if (!hasCapability(DeviceCapability.SIMULTANEOUS)) return false
        // Returns false when the capability is off; otherwise passes through the manager's result
        // from setVoice.
        return SpeechTaskManager.get().setVoice(taskId, voiceId)
    }

    /**
     * 查询当前 APP 支持的同声传译方向。
     * capabilities URI 由 wsUrl 补齐路径和查询参数得到。
     */
    fun getSimultaneousInterpretationV5Capabilities(
        onSuccess: (SimultaneousInterpretationV5Capabilities) -> Unit,
        onError: (errorString: String) -> Unit,
    ) {
        // Without SIMULTANEOUS, onError gets the message and no HTTP request is made.
        if (!requireCapability(DeviceCapability.SIMULTANEOUS, onError)) return

        mCoroutineScope.launch {
            // The qualified this makes the EApiCore instance the receiver instead of the launch
            // block's CoroutineScope. requestV5Capabilities takes onError first, then onSuccess.
            this@EApiCore.requestV5Capabilities(onError, onSuccess)
        }
    }

    /**
     * 停止同声传译
     */
    fun stopSimultaneousInterpretation() {
        if (!hasCapability(DeviceCapability.SIMULTANEOUS)) return
        // Stops the helper's pushed-stream session started by either the plain or the Overseas
        // start method.
        SpeechTranslationHelper.get().stopStreamInterpretation()
    }

    /**
     * 停止推流同传会话。
     */
    fun stopSimultaneousInterpretationOverseas() {
        if (!hasCapability(DeviceCapability.SIMULTANEOUS)) return
        // Identical to stopSimultaneousInterpretation; both call stopStreamInterpretation.
        SpeechTranslationHelper.get().stopStreamInterpretation()
    }

    /**
     * 推送同声传译数据（type: streamtrans）。
     * 需在调用方已通过 [startSimultaneousInterpretation] 建立连接后使用。
     *
     * @param data PCM 音频字节流
     * @param finish true 表示本轮数据发送完毕
     */
    fun writeSimultaneousInterpretation(data: ByteArray, finish: Boolean = false) {
        if (!hasCapability(DeviceCapability.SIMULTANEOUS)) return
        // Dropped without any callback when SIMULTANEOUS is unsupported. With finish true the
        // chunk marks the end of this round.
        SpeechTranslationHelper.get().pushStreamAudio(data, finish)
    }

    /**
     * （兼容别名）推送同声传译数据。
     *
     * 功能与 [writeSimultaneousInterpretation] 一致。
     */
    fun writeSimultaneousInterpretationOverseas(data: ByteArray, finish: Boolean = false) {
        if (!hasCapability(DeviceCapability.SIMULTANEOUS)) return
        // Identical to writeSimultaneousInterpretation.
        SpeechTranslationHelper.get().pushStreamAudio(data, finish)
    }



    /**
     * 写入同声传译 PCM 音频流（按 taskId 路由），等同于 [writeSimultaneousInterpretationByMsSdk]。
     */
    fun writeSimultaneousInterpretationToTask(data: ByteArray, finish: Boolean = false, taskId: String?) {
        // Pure alias. The capability check happens in the method it calls.
        writeSimultaneousInterpretationByMsSdk(data, finish, taskId)
    }

    /**
     * 写入 MS SDK 同声传译 PCM 音频流（按 taskId 路由）。
     */
    fun writeSimultaneousInterpretationByMsSdk(data: ByteArray, finish: Boolean = false, taskId: String?) {
        if (!hasCapability(DeviceCapability.SIMULTANEOUS)) return
        // Uses writeAudioToTask, the MS SDK routing, which differs from the writeAudio call used
        // for V5 tasks.
        SpeechTaskManager.get().writeAudioToTask(data, finish, taskId)
    }

    /**
     * 停止指定 taskId 的同声传译任务，等同于 [stopSimultaneousInterpretationByMsSdk]。
     */
    fun stopSimultaneousInterpretationOverseasToTask(taskId: String?) {
        // Pure alias. The gating happens in stopSimultaneousInterpretationByMsSdk.
        stopSimultaneousInterpretationByMsSdk(taskId)
    }

    /**
     * 停止指定 taskId 的 MS SDK 同声传译任务。
     */
    fun stopSimultaneousInterpretationByMsSdk(taskId: String?) {
        if (!hasCapability(DeviceCapability.SIMULTANEOUS)) return
        // stopFallbackTask is the MS SDK counterpart of the stopTask call used for V5 tasks.
        SpeechTaskManager.get().stopFallbackTask(taskId)
    }

    /**
     * 面对面翻译
     *
     * @param body 请求参数
     * @param block 回调，翻译的内容
     */
    fun translateOverseas(body: TranslateBody, block: (String) -> Unit) {
        // Without FACE_TO_FACE, the capability message is passed to block, the same callback that
        // carries translated text.
        if (!requireCapability(DeviceCapability.FACE_TO_FACE, block)) return
        mCoroutineScope.launch {
            runTranslateOverseas(body, block)
        }
    }

    /**
     * 视频通话邀请接口
     */
    fun createInviteLink(
        hostName: String,
        sourceLang: String,
        targetLang: String,
        callType: Int = 0,
        packageName: String?,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // Unsupported VIDEO_CALL is reported through onError. callType defaults to 0.
        if (!requireCapability(DeviceCapability.VIDEO_CALL, onUnsupported = onError)) return
        mCoroutineScope.launch {
            // runCreateInviteLink takes onError before onSuccess, so the callbacks are passed in
            // that order.
            runCreateInviteLink(
                hostName,
                sourceLang,
                targetLang,
                callType,
                packageName,
                onError,
                onSuccess
            )
        }
    }

    /**
     * 获取视频通话鉴权信息
     */
    fun getCallAuthInfo(): CallAuthInfo {
        // Reads the settings once and does not go through hasCapability, so an unsupported result
        // is not logged here. The three credentials are filled only when VIDEO_CALL is supported.
        // Otherwise they are null, and unsupportedReason carries the message through takeIf.
        val settings = AppConfig.settings.get().keyResult()
        val supported = settings.supportFun.supports(DeviceCapability.VIDEO_CALL)
        val appId = if (supported) settings.tencentVoiceAppId else null
        val secretKey = if (supported) settings.tencentVoiceSecretKey else null
        val userId = if (supported) settings.tencentVoiceUserId else null
        return CallAuthInfo(
            appId,
            secretKey,
            userId,
            supported,
            unsupportedCapabilityMessage(DeviceCapability.VIDEO_CALL).takeIf { !supported }
        )
    }

    /**
     * 腾讯视频通话辅助信息获取
     */
    fun getTencentVoiceConfigModel(): TencentVoiceConfigModel {
        // When VIDEO_CALL is unsupported, returns a default-constructed model rather than null.
        if (!hasCapability(DeviceCapability.VIDEO_CALL)) return TencentVoiceConfigModel()
        return AppConfig.settings.get().tencentVoiceConfig()
    }

    /**
     * 获取 AES key，未配置时返回空串。
     */
    fun getAesKey(): String {
        // Not capability gated. A null aesKey becomes an empty string.
        return AppConfig.settings.get().keyResult().aesKey.orEmpty()
    }

    /**
     * 新建对话记录
     *
     * @param  topic  对话主题
     * @param  content  对话内容
     * @param  type  对话类型
     */
    fun addMemory(
        topic: String,
        content: String,
        type: MemoryType,
        onSuccess: (String) -> Unit,
        onError: (msg: String, code: Int) -> Unit
    ) {
        // The memory operations share the MULTIMODAL gate and report it as onError(message, -1).
        if (!requireCapability(DeviceCapability.MULTIMODAL) { message ->
                onError(message, -1)
            }) return
        mCoroutineScope.launch {
            runAddMemory(topic, content, type, onSuccess, onError)
        }
    }

    /**
     * 修改某一条对话记录
     *
     * @param  memoryId  对话记录唯一id
     * @param  topic  对话主题
     * @param  content  对话内容
     */
    fun editeMemory(
        memoryId: String,
        topic: String,
        content: String,
        onSuccess: () -> Unit,
        onError: (msg: String, code: Int) -> Unit
    ) {
        if (!requireCapability(DeviceCapability.MULTIMODAL) { message ->
                onError(message, -1)
            }) return
        mCoroutineScope.launch {
            // EditMemoryAction is built and invoked at once. Success is reported without a
            // payload.
            EditMemoryAction(memoryId, topic, content, onSuccess, onError)()
        }
    }

    /**
     * 查询对话记录，可按来源和类型筛选
     *
     * @param  source  记忆来源
     * @param  type  记忆类型
     * @param  pageNum  page页面
     * @param  pageSize  page数据大小
     */
    fun fetchMemory(
        source: MemorySource?,
        type: MemoryType?,
        pageNum: Int? = 0,
        pageSize: Int? = 10,
        onSuccess: (list: List<MemoryData>) -> Unit,
        onError: (msg: String, code: Int) -> Unit
    ) {
        if (!requireCapability(DeviceCapability.MULTIMODAL) { message ->
                onError(message, -1)
            }) return
        mCoroutineScope.launch {
            // pageNum and pageSize default to 0 and 10. Like the null source and type filters,
            // they are passed through as given and not replaced here.
            runFetchMemory(source, type, pageNum, pageSize, onSuccess, onError)
        }
    }

    /**
     * 删除某一条对话记录
     *
     * @param  memoryId  对话记录唯一id
     */
    fun deleteMemory(
        memoryId: String,
        onSuccess: () -> Unit,
        onError: (msg: String, code: Int) -> Unit
    ) {
        if (!requireCapability(DeviceCapability.MULTIMODAL) { message ->
                onError(message, -1)
            }) return
        mCoroutineScope.launch {
            // DeleteMemoryAction is built and invoked at once.
            DeleteMemoryAction(memoryId, onSuccess, onError)()
        }
    }

    /**
     * 生成会议纪要
     *
     * @param body 会议纪要请求参数
     * @param  onError  失败回调
     * @param  onResult 成功回调
     */
    fun queryMeetingSummary(
        body: MeetingSummaryBody,
        onError: (resultStr: String) -> Unit,
        onResult: (resultStr: String) -> Unit,
    ) {
        // Unsupported MEETING_SUMMARY is reported through onError.
        if (!requireCapability(DeviceCapability.MEETING_SUMMARY, onUnsupported = onError)) return
        mCoroutineScope.launch {
            // runQueryMeetingSummary takes onResult before onError, the reverse of this method's
            // parameter order.
            runQueryMeetingSummary(body, onResult, onError)

        }
    }

    /**
     * 根据任务 id 生成会议纪要
     *
     * @param taskId 任务 id
     * @param  onResult 成功回调
     */
    fun queryMeetingSummaryByTaksId(taskId: String, onResult: (resultStr: String) -> Unit) {
        // There is only one callback, so the capability message is delivered through onResult.
        if (!requireCapability(DeviceCapability.MEETING_SUMMARY, onUnsupported = onResult)) return
        mCoroutineScope.launch {
            runQueryMeetingSummaryByTaksId(taskId, onResult)

        }
    }

    /**
     * 生成会议纪要(AI)
     *
     * @param text 会议录音文本
     * @param  onResult 成功回调
     */
    fun queryMeetingSummaryByAi(text: String, onResult: (resultStr: String) -> Unit) {
        // Same single-callback gating as queryMeetingSummaryByTaksId: the message arrives through
        // onResult.
        if (!requireCapability(DeviceCapability.MEETING_SUMMARY, onUnsupported = onResult)) return
        mCoroutineScope.launch {
            runQueryMeetingSummaryByAi(text, onResult)

        }
    }

    /**
     * 查询会议纪要模板
     *
     * @param  onResult 成功回调
     */
    fun queryMeetingSummaryTemp(onResult: (resultStr: String) -> Unit) {
        // The template query follows the same pattern, with the capability message delivered
        // through onResult.
        if (!requireCapability(DeviceCapability.MEETING_SUMMARY, onUnsupported = onResult)) return
        mCoroutineScope.launch {
            runQueryMeetingSummaryTemp(onResult)
        }
    }

    /**
     * 文生图
     *
     * @param  body  请求参数
     * @param  onSuccess 成功回调
     * @param  onError  失败回调
     */
    fun textToImage(
        body: TextToImageBody,
        onSuccess: (GeneratedImageData) -> Unit,
        onError: (msg: String, code: Int) -> Unit
    ) {
        // Dispatched through launchImageGeneration, so the outcome arrives from the IO scope and
        // no capability is checked.
        launchImageGeneration(onSuccess, onError) {
            runTextToImage(body)
        }
    }

    /**
     * 图生图
     *
     * @param  body  请求参数
     * @param  onSuccess 成功回调
     * @param  onError  失败回调
     */
    fun imageToImage(
        body: ImageToImageBody,
        onSuccess: (GeneratedImageData) -> Unit,
        onError: (msg: String, code: Int) -> Unit
    ) {
        // Same path as textToImage, using the image-to-image request.
        launchImageGeneration(onSuccess, onError) {
            runImageToImage(body)
        }
    }

    /**
     * 图生视频
     *
     * @param  body  请求参数
     * @param  onSuccess 成功回调
     * @param  onError  失败回调
     */
    fun createImageToVideo(
        body: ImageToVideoBody,
        onSuccess: (ImageToVideoTaskData) -> Unit,
        onError: (msg: String, code: Int) -> Unit
    ) {
        // Only task data comes back here. The task's status is read later through
        // queryImageToVideo with its id.
        launchImageGeneration(onSuccess, onError) {
            runCreateImageToVideo(body)
        }
    }

    /**
     * 查询图生视频任务
     *
     * @param  taskId  任务 id
     * @param  onSuccess 成功回调
     * @param  onError  失败回调
     */
    fun queryImageToVideo(
        taskId: String,
        onSuccess: (ImageToVideoStatusData) -> Unit,
        onError: (msg: String, code: Int) -> Unit
    ) {
        // Each call makes a single status query; any repeated checking is left to the caller.
        launchImageGeneration(onSuccess, onError) {
            runQueryImageToVideo(taskId)
        }
    }

    /**
     * 图像识别(远程地址)
     *
     * @param  body  请求参数
     * @param  languageCode  目标语言
     * @param  onSuccess 成功回调
     */
    fun recognitionImage(
        body: RecognitionImageBody,
        languageCode: String,
        onSuccess: (recognizeStr: String) -> Unit,
    ) {
        // Unsupported IMAGE_RECOGNITION sends the message through onSuccess, the only callback.
        if (!requireCapability(DeviceCapability.IMAGE_RECOGNITION, onUnsupported = onSuccess)) return
        mCoroutineScope.launch {
            // This request function takes languageCode before body, unlike runTranslateImage.
            runRecognitionImage(languageCode, body, onSuccess)
        }
    }

    /**
     * 图像识别V2(远程地址)
     *
     * @param  body  请求参数
     * @param  onSuccess 成功回调
     */
    fun recognitionImageV2(
        body: RecognitionImageBody,
        onSuccess: (recognizeStr: String) -> Unit,
    ) {
        // V2 takes no language code; the gate and the single-callback reporting are the same as in
        // recognitionImage.
        if (!requireCapability(DeviceCapability.IMAGE_RECOGNITION, onUnsupported = onSuccess)) return
        mCoroutineScope.launch {
            runRecognitionImageV2(body, onSuccess)
        }
    }

    /**
     * 图片翻译(远程地址)
     *
     * @param  body  请求参数
     * @param  languageCode  目标语言
     * @param  onSuccess 成功回调
     */
    fun translateImage(
        body: RecognitionImageBody,
        languageCode: String,
        onSuccess: (recognizeStr: String) -> Unit,
    ) {
        // IMAGE_TRANSLATION, not IMAGE_RECOGNITION, gates this call even though it takes a
        // RecognitionImageBody.
        if (!requireCapability(DeviceCapability.IMAGE_TRANSLATION, onUnsupported = onSuccess)) return
        mCoroutineScope.launch {
            runTranslateImage(body, languageCode, onSuccess)
        }
    }

    /**
     * 图片翻译V2
     *
     * @param  body  请求参数
     * @param  onSuccess 成功回调
     * @param  onError 失败回调
     */
    fun translateImageV2(
        body: RecognitionImageBodyV2,
        onSuccess: (PhotoTranslateData) -> Unit,
        onError: (msg: String) -> Unit,
    ) {
        if (!requireCapability(DeviceCapability.IMAGE_TRANSLATION, onUnsupported = onError)) return
        // An empty base64 payload is rejected at once, before any coroutine starts.
        if (body.imageBase64.isEmpty()) {
            onError("图片翻译失败：imageBase64 为空")
            return
        }

        // The language codes are normalized into a copy, so the caller's body keeps its own
        // values. The target uses the Chinese-fallback variant; the source does not.
        val normalizedBody = body.copy(
            from = LanguageNormalizer.normalizeLanguage(body.from),
            to = LanguageNormalizer.normalizeWithChineseFallback(body.to)
        )
        mCoroutineScope.launch {
            // runTranslateImageV2 takes onError before onSuccess.
            runTranslateImageV2(normalizedBody, onError, onSuccess)
        }
    }

    /**
     * 音频文件降噪
     *
     * @param  inputPath  原文件
     * @param  outputPath  输出文件地址
     */
    fun denoiseAudioFile(
        inputPath: String,
        outputPath: String? = null,
        onSuccess: (DenoiseFileResult) -> Unit,
        onError: (String) -> Unit
    ) {
        // No capability gate. A null outputPath is passed on to the action as it is.
        mCoroutineScope.launch {
            DenoiseAudioFileAction(onSuccess, inputPath, outputPath, onError)()
        }
    }

    /**
     * 语音识别音频文件增强
     *
     * @param  inputPath  原文件
     * @param  outputPath  输出文件地址
     */
    fun enhanceAsrAudioFile(
        inputPath: String,
        outputPath: String,
        onSuccess: (AsrAudioEnhancementResult) -> Unit,
        onError: (String) -> Unit
    ) {
        // The explicit Dispatchers.IO matches the scope's own dispatcher, so this launch behaves
        // like the others.
        mCoroutineScope.launch(Dispatchers.IO) {
            EnhanceAsrAudioFileAction(onSuccess, inputPath, outputPath, onError)()
        }
    }

    /**
     * 获取大模型数据
     */
    fun queryLargeModelList(): List<LargeModel> {
        // Returns an empty list both when AI is unsupported and when the settings hold no
        // typeList.
        if (!hasCapability(DeviceCapability.AI)) return emptyList()
        return AppConfig.settings.get().keyResult().typeList ?: emptyList()
    }

    /**
     * 获取多模态配置列表，不支持时返回 null
     */
    fun getSmartConfigModels(): List<SmartConfigModel>? {
        // Null when MULTIMODAL is off. configCodeList can itself be null, so a null result does
        // not by itself mean the capability is off.
        if (!hasCapability(DeviceCapability.MULTIMODAL)) return null
        return AppConfig.settings.get().keyResult().configCodeList
    }

    /**
     * 连接音乐播放功能
     *
     * @param scheme QmusicScheme标识    用于接收音乐播放授权
     *
     */
    fun qMusicSetup(context: Context, scheme: String) {
        // The music calls are thin forwards to QmusicHelper and are not capability gated.
        QmusicHelper.get().setContext(context, scheme)
    }

    /**
     * Passes the resume and pause of the authorization host activity on to the helper.
     */
    fun qMusicAuthorizationHostResumed(activity: Activity) {
        QmusicHelper.get().onAuthorizationHostResumed(activity)
    }

    fun qMusicAuthorizationHostPaused(activity: Activity) {
        QmusicHelper.get().onAuthorizationHostPaused(activity)
    }

    /**
     * 绑定QQ音乐服务，绑定结果通过回调返回
     */
    fun bindQmusic(callback: (isSuccess: Boolean, error: Int?) -> Unit) {
        // The bind outcome arrives asynchronously through callback, which may carry an error code
        // on failure.
        QmusicHelper.get().bindQmusic(callback)
    }

    /**
     * 设置QQ音乐回调
     *
     * @param implements 回调
     */
    fun setQMusicListener(implements: IQMusicCallback) {
        QmusicHelper.get().setQMusicListener(implements)
    }

    /**
     * 是否已经绑定QMusic。
     *
     * @return true：已绑定 false：未绑定
     */
    fun checkQmusicIsConnect(): Boolean {
        return QmusicHelper.get().checkQmusicConnect()
    }

    /**
     * 恢复音乐播放
     */
    fun resumePlay() {
        QmusicHelper.get().resumePlay()
    }

    /**
     * 暂停音乐播放
     */
    fun pauseMusic() {
        QmusicHelper.get().pauseMusic()
    }

    /**
     * 停止音乐播放
     */
    fun stopMusic() {
        QmusicHelper.get().stopMusic()
    }

    /**
     * 播放下一首歌曲。
     */
    fun playNext() {
        QmusicHelper.get().playNext()
    }

    /**
     * 播放音乐列表。
     */
    fun playMusicList(
        midList: ArrayList<String>,
        index: Int?,
        onResult: (isSuccess: Boolean, message: String?, errorCode: Int?) -> Unit,
    ) {
        // midList and index go to the helper unchanged, including a null index.
        QmusicHelper.get().playMusicList(midList, index, onResult)
    }

    /**
     * 获取当前QQ音乐的播放状态。
     */
    fun qqMusicPlaybackState(onResult: (error: Boolean, isPlay: Boolean, errorMessage: String?, errorCode: Int?) -> Unit) {
        QmusicHelper.get().qqMusicPlaybackState(onResult)
    }

    /**
     * 播放上一首歌曲。
     */
    fun playPrevious() {
        QmusicHelper.get().playPrevious()
    }

    /**
     * 播放单一歌曲。
     *
     * @param mid 播放歌曲的id
     */
    fun playMusic(mid: String, onResult: (isSuccess: Boolean, message: String?) -> Unit) {
        QmusicHelper.get().playMusic(mid, onResult)
    }

    /**
     * 获取歌曲
     * @param keyword : 搜索的关键字
     * @param isFirstPage:是否为首页
     * @param searchType ：搜索的类型：例如：[QMusicSearchType.SONGNAME]搜索歌名
     * @param onResult 搜索的结果
     */
    fun searchSong(
        keyword: String, isFirstPage: Boolean, searchType: QMusicSearchType?,
        onResult: (List<Data.Song?>) -> Unit,
    ) {
        // searchType may be null. Keyword, paging flag and type are passed through, and the
        // results are nullable song entries.
        QmusicHelper.get().searchSong(keyword, isFirstPage, searchType, onResult)
    }

    /**
     * 取消绑定QQ音乐服务
     */
    fun unbindQMusic() {
        QmusicHelper.get().unbindQMusic()
    }

    /**
     * 创建实时多模态会话
     *
     * @param configCode 配置 key
     * @param configModel 配置参数
     * @param map 附加参数
     */
    fun createSession(
        configCode: String? = null,
        configModel: SmartOptionModel?,
        map: Map<String, String>? = null,
        block: IAbaseSmart,
    ) {
        // The settings are read before the capability check, so one snapshot supplies the
        // multimodal config, the credential expiry and the later action.
        val result = AppConfig.settings.get().keyResult()
        // Without MULTIMODAL, block.onFailure(-1, message) fires and no callback is registered.
        if (!requireCapability(DeviceCapability.MULTIMODAL) { message ->
                block.onFailure(-1, message)
            }) return
        // A missing multimodal config fails with code -1 before anything is registered with the
        // client.
        if (result.multimodal == null) {
            LogUtils.log("没有获取到多模态配置，请查看mac地址和渠道号是否正确。")
            block.onFailure(-1, "没有获取到多模态配置，请查看mac地址和渠道号是否正确.")
            return
        }
        val client = SpeechSessionClient.get()
        // The callback is registered first. The returned requestId ties either the direct open or
        // the task path to this block.
        val requestId = client.registerCallback(block)
        // ws 凭证剩余有效期超过 8 小时则直接创建会话
        if ((result.wsExpriceTime ?: 0L) > System.currentTimeMillis() + 28800000) {
            client.openSession(requestId, configCode, configModel, map, block)
            return
        }
        // Otherwise the client runs CreateSessionAction under this requestId, with the settings
        // snapshot checked above.
        client.launchSessionTask(requestId) {
            CreateSessionAction(result, client, requestId, configCode, configModel, map, block)()
        }
    }

    /**
     * 创建大模型多模态会话
     *
     * @param configCode 配置 key
     * @param configModel 配置参数
     * @param map 附加参数
     */
    fun createLLMSession(
        configCode: String? = null,
        configModel: SmartOptionModel?,
        map: Map<String, String>? = null,
        block: IAbaseSmart,
    ) {
        // Mirrors createSession but uses SmartSessionManager and runCreateLLMSession. Sessions
        // created here are controlled through the LLM-named methods, not through stopSession or
        // closeSpeech.
        val result = AppConfig.settings.get().keyResult()
        if (!requireCapability(DeviceCapability.MULTIMODAL) { message ->
                block.onFailure(-1, message)
            }) return
        if (result.multimodal == null) {
            LogUtils.log("没有获取到多模态配置，请查看mac地址和渠道号是否正确。")
            block.onFailure(-1, "没有获取到多模态配置，请查看mac地址和渠道号是否正确.")
            return
        }
        // SmartSessionManager keeps this session's state apart from SpeechSessionClient.
        val manager = SmartSessionManager.get()
        val requestId = manager.registerCallback(block)
        // ws 凭证剩余有效期超过 8 小时则直接创建会话
        if ((result.wsExpriceTime ?: 0L) > System.currentTimeMillis() + 28800000) {
            manager.openSession(requestId, configCode, configModel, map, block)
            return
        }
        manager.launchSessionTask(requestId) {
            runCreateLLMSession(result, manager, requestId, configCode, configModel, map, block)
        }
    }

    /**
     * 写入实时音频流
     *
     * @param bytes 音频文件byte流
     * @param isFinish true为结束持续输入bytes流
     */
    fun sendSpeechAudioData(bytes: ByteArray, isFinish: Boolean = false) {
        if (!hasCapability(DeviceCapability.MULTIMODAL)) return
        // Feeds SpeechSessionClient, the client behind createSession. Audio is dropped when
        // MULTIMODAL is off.
        SpeechSessionClient.get().sendAudio(bytes, isFinish)
    }

    /**
     * 启动语音输入
     */
    fun startSpeech(mode: MGAudioInputMode) {
        if (!hasCapability(DeviceCapability.MULTIMODAL)) return
        // The log marks that the call came in through this entry point before the mode is
        // forwarded.
        LogUtils.log("外部调了startSpeech")
        SpeechSessionClient.get().startSpeech(mode)
    }

    /**
     * 开始多轮问答
     */
    fun startMultiQa() {
        if (!hasCapability(DeviceCapability.MULTIMODAL)) return
        SpeechSessionClient.get().startMultiQa()
    }

    /**
     * 结束多轮问答
     */
    fun endMultiQa() {
        if (!hasCapability(DeviceCapability.MULTIMODAL)) return
        SpeechSessionClient.get().endMultiQa()
    }

    /**
     * 通过麦克风启动会话，不支持时直接回调 onClose
     */
    fun startSessionByMicrophone(onStart: () -> Unit, onClose: () -> Unit) {
        // Without MULTIMODAL, only onClose runs; onStart is never invoked.
        if (!hasCapability(DeviceCapability.MULTIMODAL)) {
            onClose()
            return
        }
        SpeechSessionClient.get().startMicrophoneSession(onStart, onClose)
    }

    /**
     * 暂停麦克风会话
     */
    fun pauseSessionByMicrophone() {
        if (!hasCapability(DeviceCapability.MULTIMODAL)) return
        SpeechSessionClient.get().pauseMicrophoneSession()
    }

    /**
     * 更新位置信息
     */
    fun updateLocation(lat: Double, lon: Double) {
        if (!hasCapability(DeviceCapability.MULTIMODAL)) return
        // Latitude and longitude are forwarded without any range check.
        SpeechSessionClient.get().updateLocation(lat, lon)
    }

    /**
     * 发送位置更新 ping
     */
    fun updateLocationSendPing() {
        if (!hasCapability(DeviceCapability.MULTIMODAL)) return
        SpeechSessionClient.get().sendLocationPing()
    }

    /**
     * 请求模型回答
     */
    fun requestToRespond(session: Session) {
        if (!hasCapability(DeviceCapability.MULTIMODAL)) return
        // Calls submitInputText on the realtime client. llmRequestToRespond is the
        // SmartSessionManager counterpart.
        SpeechSessionClient.get().submitInputText(session)
    }

    /**
     * 结束当前语音回答
     */
    fun closeSpeech(session: Session) {
        if (!hasCapability(DeviceCapability.MULTIMODAL)) return
        LogUtils.log("外部调了closeSpeech")
        // cancelResponse targets the current reply. The closeSession call in stopSession is the
        // one that closes the session.
        SpeechSessionClient.get().cancelResponse(session)

    }

    /**
     * 关闭实时会话
     */
    fun stopSession(session: Session) {
        if (!hasCapability(DeviceCapability.MULTIMODAL)) return
        LogUtils.log("外部调了stopSession")
        // initCore also reaches this when a session is open.
        SpeechSessionClient.get().closeSession(session)
    }

    /**
     * 结束大模型会话的当前语音回答
     */
    fun closeLLMSpeech(session: Session) {
        if (!hasCapability(DeviceCapability.MULTIMODAL)) return
        // Logs the same text as closeSpeech, so the two calls cannot be told apart in the log.
        LogUtils.log("外部调了closeSpeech")
        SmartSessionManager.get().cancelResponse(session)
    }

    /**
     * 关闭大模型会话
     */
    fun stopLLMSession(session: Session) {
        if (!hasCapability(DeviceCapability.MULTIMODAL)) return
        LogUtils.log("外部调了stopSession")
        // Logs the same text as stopSession but closes the session held by SmartSessionManager.
        SmartSessionManager.get().closeSession(session)
    }

    /**
     * 更新人工智能会话
     */
    fun updateLLMMultimodalSession(llmChatCode: String? = null, voice: String? = null): Boolean {
        if (!hasCapability(DeviceCapability.MULTIMODAL)) return false
        // Returns false when MULTIMODAL is off; otherwise returns the manager's result.
        return SmartSessionManager.get().updateMultimodalSession(llmChatCode, voice)
    }

    /**
     * 请求大模型回答
     */
    fun llmRequestToRespond(session: Session) {
        if (!hasCapability(DeviceCapability.MULTIMODAL)) return
        SmartSessionManager.get().submitInputText(session)
    }

    /**
     * 当前会话是否已创建
     */
    fun sessionIsCreated(): Boolean {
        if (!hasCapability(DeviceCapability.MULTIMODAL)) return false
        // Returns false when MULTIMODAL is off, which also makes initCore skip its pre-close.
        return SpeechSessionClient.get().isSessionOpen()
    }

    /**
     * 当前大模型会话是否已创建
     */
    fun llmSessionIsCreated(): Boolean {
        if (!hasCapability(DeviceCapability.MULTIMODAL)) return false
        // Reads isSessionReady on the LLM manager, not the realtime client.
        return SmartSessionManager.get().isSessionReady()
    }

    /**
     * 更新多模态会话
     */
    fun updateMultimodalSession(llmChatCode: String? = null, voice: String? = null): Boolean {
        if (!hasCapability(DeviceCapability.MULTIMODAL)) return false
        // Updates the realtime client's session. updateLLMMultimodalSession is the LLM
        // counterpart.
        return SpeechSessionClient.get().updateMultimodalSession(llmChatCode, voice)
    }

    /** 音频降噪开关 */
    fun setDenoiseEnable(enable: Boolean) {
        // These audio settings are not gated and apply only to SpeechSessionClient, not to
        // SmartSessionManager.
        SpeechSessionClient.get().setDenoiseEnabled(enable)
    }

    /** 设置音频处理时是否使用设备端vad的语音检测 */
    fun setNeedDeviceVad(enable: Boolean) {
        SpeechSessionClient.get().setNeedDeviceVad(enable)
    }

    /** 设置音频处理时的静音的时长 */
    fun setSilenceTimeout(timeout: Int) {
        // Forwarded to setSilenceDelay as an Int, with no unit conversion here.
        SpeechSessionClient.get().setSilenceDelay(timeout)
    }

    /** 设置 VAD 超时 */
    fun setVadTimeout(timeout: Long) {
        // Forwarded to setEndSpeechDelay as a Long, with no conversion.
        SpeechSessionClient.get().setEndSpeechDelay(timeout)
    }

    /**
     * 设备端VAD静音切段触发时长（毫秒）。
     */
    fun setSilenceTriggerDurationMs(time: Int) {
        // Milliseconds, forwarded unchanged to setDeviceSilenceMs.
        SpeechSessionClient.get().setDeviceSilenceMs(time)
    }

    /** 建立会话超时（毫秒），必须大于 0 */
    fun setSessionConnectTimeout(timeoutMillis: Long) {
        // Zero or a negative value throws IllegalArgumentException before either client is
        // touched. Example: 0 fails, while 5000 is applied to both.
        require(timeoutMillis > 0) { "建会话超时必须大于 0" }
        // Applied to both session clients, so realtime and LLM sessions share one connect timeout.
        SpeechSessionClient.get().setTimeout(timeoutMillis)
        SmartSessionManager.get().beginSession(timeoutMillis)
    }

    /** 调试日志开关 */
    fun setGPTDebugEnable(isEnabled: Boolean) {
        // The debug and logging switches go to EyeEarCore and are not capability gated.
        EyeEarCore.get().setEnabled(isEnabled)
    }

    /** Logcat 日志开关 */
    fun setLogCatEnabled(isEnabled: Boolean) {
        EyeEarCore.get().setLogCatEnabled(isEnabled)
    }

    /** 是否保存输入、输出的 PCM 文件 */
    fun setNeedSavePcmFile(inputEnable: Boolean, outputEnable: Boolean) {
        EyeEarCore.get().setNeedSavePcmFile(inputEnable, outputEnable)
    }
}
