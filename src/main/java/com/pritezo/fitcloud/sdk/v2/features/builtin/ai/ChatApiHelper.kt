/*
 * Wraps one speech, translation and chat SDK, reached through CtHelper.get(), behind a single
 * object. It sets up the SDK from a MAC address, runs microphone, real-time and file speech
 * recognition, translation, several chat variants, image generation and a health request, and
 * turns each JSON reply into a plain string or URL for caller lambdas. Shared mutable fields link
 * the calls: init sets currentLanguageTag, setLanguagesFromBytes sets the translation pairs,
 * selectModel sets the model used by chatV2, and onPlayStateBytes sets playState, which
 * translateText reads before speaking. Most parse failures are only logged, while
 * getOverseasAnswer and recognizeAudioFile report them through their fail lambdas.
 */
package com.pritezo.fitcloud.sdk.v2.features.builtin.ai

import android.content.Context
import com.daltenix.tts.CtHelper
import com.daltenix.ctc.base.AsrSilkyModel
import com.daltenix.ctc.base.Audio2TextBodyRaw
import com.daltenix.ctc.base.ChatBodyRequest
import com.daltenix.ctc.base.ChatPictureRequestBody
import com.daltenix.ctc.base.ChatRequestBody
import com.daltenix.ctc.base.FunctionType
import com.daltenix.ctc.base.GPTInternalBody
import com.daltenix.ctc.base.HealthData
import com.daltenix.ctc.base.HealthDataBody
import com.daltenix.ctc.base.LargeModel
import com.daltenix.ctc.base.QueryBody
import com.daltenix.ctc.base.Text2AudioSilkyBody
import com.daltenix.ctc.base.Text2AudioSilkyConfig
import com.daltenix.ctc.base.TranslateBody
import com.daltenix.ctc.interfaces.IChatCallback
import com.daltenix.ctc.interfaces.IChatPictureCallback
import com.daltenix.ctc.interfaces.ISimpleCallback
import com.daltenix.ctc.stream.MicroRecordStream
import com.daltenix.ctc.uitls.DeviceUtils
import com.pritezo.fitcloud.sdk.v2.features.builtin.ai.AppLogger2.CONTINUE
import com.pritezo.fitcloud.sdk.v2.features.builtin.ai.AppLogger2.PAUSE
import com.pritezo.fitcloud.sdk.v2.features.builtin.ai.AppLogger2.START
import com.pritezo.fitcloud.sdk.v2.features.builtin.ai.AppLogger2.STOP
import org.json.JSONObject
import timber.log.Timber
import java.io.File
import java.util.Locale
import java.util.UUID

/**
 * 第三方AI接口
 */
object ChatApiHelper {
    /**
     * Holds the stream built by startRealTimeRecognition; each call replaces it, and
     * stopRealTimeRecognition does not clear it.
     */
    private var recordStream: MicroRecordStream? = null
    private const val TAG = "ChatApiHelper"

    var domesticMode = false
    const val apiKey = "YOUR_API_KEY"
    /**
     * Set by init from the locale's language, lowercased. startSpeechRecognition uses it as its
     * default language, so that default must not be used before init has run, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var currentLanguageTag: String
    /**
     * getOverseasAnswer appends the user's text here each time its AI result callback runs, before
     * it checks the reply's qid.
     */
    val chatHistory = ArrayList<ChatRequestBody.Messages>()

    /**
     * Model string sent by chatV2. selectModel replaces it, and for unlisted codes it falls back
     * to this same starting value.
     */
    var currentModel = "deepseek"
    val largeModels = ArrayList<LargeModel>()

    /**
     * translateText resets this to START before each request, and onPlayStateBytes overwrites it.
     * A translation reply is spoken only while it is START.
     */
    var playState: AppLogger2 = START
    var playStateListener: ((play: AppLogger2) -> Unit)? = null

    // 存储源语言和目标语言
    private var sourceLanguage = Pair("zh", "zh")
    /**
     * In each pair, the first value is the code sent in the translation request and the second is
     * the speech code. targetLanguage.second is passed as the voice to textToSpeech.
     * setLanguagesFromBytes replaces both pairs together.
     */
    private var targetLanguage = Pair("en", "en")

    // 追加问答提示词
    val promptSuffix = " Please respond to me within 100 words"

    /**
     * A new value is set on every getOverseasAnswer call. Replies whose qid differs from it are
     * ignored, so only the latest request's answer reaches chatResult.
     */
    var currentRequestId = ""

    /**
     * Private extension so that any value, string templates included, can be logged with
     * .logDebug() inside this object under TAG.
     */
    private fun Any.logDebug() {
        Timber.tag(TAG).i(this.toString())
    }

    /** This helper itself; it is a single object. */
    @JvmStatic
    fun getInstance(): ChatApiHelper = this

    /** Writes [message] to the log under this helper's tag. */
    @JvmName("logMessage")
    fun logDebug(message: Any?) {
        // A null message is logged as the text "null", because Kotlin's toString on a nullable
        // receiver returns that text.
        Timber.tag(TAG).i(message.toString())
    }

    /**
     * 结束流推送recordStream
     */
    fun stopRealTimeRecognition() {
        // Ends the stream that startRealTimeRecognition handed to the SDK.
        CtHelper.get().stopRealTimeAsr()
    }

    /**
     * 停止录音
     */
    fun stopMicrophoneAsr() {
        CtHelper.get().stopSoftAsrByMicrophone()
    }

    //传入doIt可对结果进行处理
    fun startSpeechRecognition(doIt: (text: String) -> Unit, language: String = currentLanguageTag) {
        // The SDK replies with JSON, and its "text" field is passed to doIt. An empty reply or
        // JSON that does not parse gives doIt "" instead, so every callback yields exactly one
        // string.
        CtHelper.get().startSoftAsrByMicrophone(AsrSilkyModel(language)) { json: String ->
            "startInternalAsrOverseas: json => $json".logDebug()
            if (json.isNotEmpty()) {
                try {
                    val recognizedText: String = JSONObject(json).optString("text")
                    doIt(recognizedText)
                } catch (e: Exception) {
                    doIt("")
                }
            } else {
                doIt("")
            }
        }

    }

    /**
     * 实时语音识别
     */
    fun startRealTimeRecognition(doIt: (text: String) -> Unit) {
        // A fresh stream with empty event handlers is created on each call. The !! on the next
        // line cannot fail, because the field was assigned just before.
        recordStream =
            MicroRecordStream().onEventChange({ }, { })
        CtHelper.get().startRealTimeAsr(recordStream!!, object : ISimpleCallback {
            override fun onSuccess(data: String) {
                "startRealTimeAsr onSuccess  ===== $data".logDebug()
                try {
                    // 解析JSON数据
                    val jsonObject = JSONObject(data)
                    val type = jsonObject.optString("type")

                    // 只处理MID_TEXT和FIN_TEXT类型的结果
                    if (type == "MID_TEXT" || "FIN_TEXT" == type) {
                        val result = jsonObject.optString("result")
                        doIt(result)
                    }
                } catch (e: Exception) {
                    "startRealTimeAsr".logDebug()
                }
            }
        })
    }

    /**
     * The language is read from the locale before the SDK is set up, so currentLanguageTag is
     * ready once this returns. Colons are stripped from the MAC address before it is sent. Both
     * SDK outcomes are wrapped with the same three caller lambdas.
     */
    internal fun init(
        context: Context,
        macAddress: String,
        doIt: (Boolean) -> Unit,
        errorCodeCallback: (Int) -> Unit,
        domesticVersion: (domesticMode: Boolean) -> Unit
    ) {
        macAddress.logDebug()
        // 获取应用中设置的语言
        val locale: Locale = context.resources.configuration.locale
        currentLanguageTag = locale.language.lowercase(Locale.ROOT)
        "当前系统语言：$currentLanguageTag".logDebug()

        val macAddressClean: String = macAddress.replace(":", "")
        CtHelper.get().setLogcatEnable(true)
        CtHelper.get().initMagicWithParams(
            context, macAddressClean, apiKey, FunctionType.AI,
            onError = InitErrorCallback(errorCodeCallback, doIt, domesticVersion),
            onSuccess = InitSuccessCallback(errorCodeCallback, doIt, domesticVersion),
        )
    }

    /**
     * 语音翻译与
     */
    fun translateText(text: String, doIt: (text: String) -> Unit, ttsExecute: (url: String) -> Unit) {
        // Resetting playState here means only a state notification that arrives between this
        // request and its reply can stop the translation from being spoken.
        sourceLanguage.logDebug()
        targetLanguage.logDebug()
        playState = START


        // 准备请求数据
        val requestBody = QueryBody(
            listOf(TranslateBody(
                text,
                sourceLanguage.first,
                targetLanguage.first,
                2
            )), DeviceUtils.getUniqueDeviceId()
        )
        CtHelper.get().translateWithBody(requestBody, object : ISimpleCallback {
            override fun onSuccess(data: String) {
                "translateWithBody data = $data".logDebug()
                "currentPlayState == $playState".logDebug()

                try {
                    val jsonObject = JSONObject(data)
                    // The result is read from data[0].data. If either level is missing, the
                    // failure ends in the catch below, which only logs it.
                    val translationData = jsonObject.optJSONArray("data")
                        .optJSONObject(0).optString("data")

                    // The text "null" is rejected as well as an empty string, so a JSON null
                    // translation is neither spoken nor passed on.
                    if (translationData.isNotEmpty() && translationData != "null") {
                        if (playState == START) {
                            textToSpeech(translationData, targetLanguage.second, TranslatePlayCallback(ttsExecute))
                        } else {
                            "currentPlayState == $playState is not START".logDebug()
                        }
                        // doIt gets the translation whether or not speech was requested.
                        doIt(translationData)

                    }
                } catch (e: Exception) {
                    e.logDebug()
                }
            }
        })

    }


    /**
     * 对文字内容进行合成获取语音
     */
    fun textToSpeech(text: String, chatTTS: (url: String) -> Unit) {
        // This public overload always uses one fixed voice code. translateText calls the private
        // overload with the target language's speech code instead.
        textToSpeech(text, "zh-CN-XiaoyiNeural", chatTTS)
    }

    /**
     * The "###" and "**" markers are removed before synthesis, so "**Hi**" is sent as "Hi". If the
     * reply lacks "voiceUrl", optString gives chatTTS an empty string. Parse errors are only
     * logged.
     */
    private fun textToSpeech(text: String, ttsCode: String, chatTTS: (url: String) -> Unit) {
        "getVoiceByText -> $text".logDebug()

        CtHelper.get().text2AudioInternalByHttpOverseas(
            Text2AudioSilkyBody(
                msg = text.replace("###", "").replace("**", ""),
                plugin = Text2AudioSilkyConfig(ttsCode)
            )
        ) { result ->
            try {
                "text2AudioInternalByHttpOverseas == $result".logDebug()
                val jsonObject = JSONObject(result)
                val voiceUrl = jsonObject.optString("voiceUrl")
                chatTTS(voiceUrl)
            } catch (e: Exception) {
                "tts Exception".logDebug()
            }
        }
    }


    /**
     * 国内版聊天接口
     */
    fun chatDomestic(text: String, chatResult: (text: String) -> Unit, chatTTS: (url: String) -> Unit) {
        // Sends the prompt with fixed modelId and topic_id strings. The reply can arrive over
        // several callbacks, and each one passes its answer, or "…" when "data" is absent, to
        // chatResult. Speech is synthesized only on the callback with ended == 1. Because
        // optString never returns null, answer is null only when "data" is missing.
        CtHelper.get()
            .chatWithBody(
                ChatRequestBody(
                    null,
                    ChatRequestBody.Data(
                        prompt = text
                    ),
                    modelId = "108",
                    topic_id = "123",
                ),
                object : ISimpleCallback {
                    override fun onSuccess(data: String) {
                        "getAnswerByDomestic-> data == $data".logDebug()
                        try {
                            JSONObject(data).let {
                                val ended = it.optInt("ended")
                                val data = it.optJSONObject("data")
                                val answer = data?.optString("answer")
                                chatResult(answer ?: "…")
                                ChatAnswerInfo(answer ?: "…", ended == 1)
                                if (ended == 1 && answer != null) {
                                    textToSpeech(answer, chatTTS)
                                }
                            }
                        } catch (e: Exception) {
                            "getAnswerByDomestic Exception".logDebug()
                        }
                    }
                })
    }

    // chat接口 V2
    fun chatV2(
        text: String,
        userId: String,
        chatResult: (text: String) -> Unit,
        chatTTS: (url: String) -> Unit
    ) {
        // Handles replies the same way as chatDomestic, but sends currentModel, the caller's
        // userId and ifContext = true, so the model in use depends on the last selectModel call.
        CtHelper.get().chatWithBodyV2(
            ChatBodyRequest(
                model = currentModel,
                prompt = text,
                userId = userId,
                topic_id = "123",
                ifContext = true
            ),
            object : ISimpleCallback {
                override fun onSuccess(data: String) {
                    "getAnswerByDomesticV2 -> data == $data".logDebug()
                    try {
                        JSONObject(data).let {
                            val ended = it.optInt("ended")
                            val data = it.optJSONObject("data")
                            val answer = data?.optString("answer")
                            chatResult(answer ?: "…")
                            ChatAnswerInfo(answer ?: "…", ended == 1)
                            if (ended == 1 && answer != null) {
                                textToSpeech(answer, chatTTS)
                            }
                        }
                    } catch (e: Exception) {
                        "getAnswerByDomestic Exception".logDebug()
                    }
                }
            })
    }

    /**
     *  获取海外版的回答
     */
    fun getOverseasAnswer(
        text: String, chatResult: (text: String) -> Unit, chatTTS: (url: String) -> Unit,
        onFail: (code: Int, error: String) -> Unit
    ) {
        "getAnswer text == $text".logDebug()
        // The id is replaced before the blank check. A rejected blank request therefore still
        // makes any earlier pending reply fail the qid match.
        currentRequestId = UUID.randomUUID().toString()
        // Whitespace-only input such as "  " trims to empty and fails with code -1 without
        // contacting the SDK.
        if (text.trim().isEmpty()) {
            onFail(-1, "text is empty")
            return
        }

        // promptSuffix is appended to the user's text, and the speech recognition and speech
        // languages are both fixed to "en".
        CtHelper.get().startWithGPTInternalOverseas(
            GPTInternalBody(
                ChatRequestBody(
                    ChatRequestBody.Oversea(
                        currentRequestId,
                        text + promptSuffix,
                        "",
                        false,
                        4096,
                        null,
                        null,
                        false,
                        false
                    )
                ),
                AsrSilkyModel(expectLanguage = "en"),
                Text2AudioSilkyBody(
                    plugin = Text2AudioSilkyConfig(ttsCodeName = "en")
                )
            ),
            onAiResult = { answerResult ->
                try {
                    chatHistory.add(ChatRequestBody.Messages("user", text))
                    "startWithGPTInternal onAiResult: $answerResult".logDebug()
                    val jsonObject = JSONObject(answerResult)
                    val qid = jsonObject.optString("qid")
                    // A reply from an older request has a different qid and is dropped without any
                    // callback.
                    if (currentRequestId == qid) {
                        val optJSONObject = jsonObject.optJSONObject("data")
                        "data == $optJSONObject".logDebug()
                        if (optJSONObject != null) {
                            "data.optString(answer) == ${optJSONObject.optString("answer")}".logDebug()
                            val answer = optJSONObject.optString("answer")
                            chatResult(answer)
                        }
                    }
                } catch (e: Exception) {
                    "startWithGPTInternal onAiResult Exception == $e".logDebug()
                    // JSON errors in either callback are reported as code 9999, with the exception
                    // message or "".
                    onFail(9999, e.message ?: "")
                }
            },
            onTtsResult = { playInfo ->
                "startWithGPTInternal onTtsResult: $playInfo".logDebug()
                try {
                    val jsonObject = JSONObject(playInfo)
                    val voiceUrl = jsonObject.optString("voiceUrl")
                    chatTTS(voiceUrl)
                } catch (e: Exception) {
                    "startWithGPTInternal onTtsResult Exception == $e".logDebug()
                    onFail(9999, e.message ?: "")
                }
            },
        )
    }

    /**
     * 文件语音识别接口
     */
    fun recognizeAudioFile(path:String , isTransfer: Boolean? = false,  callback: (String) -> Unit, fail: (Int, String) -> Unit) {
        "pcmFileRecognition".logDebug()

        // The file is sent with a fixed language code. getJSONObject and getString throw when
        // rows.DisplayText is missing, so such replies go to the catch, not to callback.
        CtHelper.get().audio2TextRawOverseas(
            Audio2TextBodyRaw(
                source = File(path),
                langCodes = "en-IN"
            ), object : IChatCallback {
                override fun onSuccess(data: String) {
                    "pcmFileRecognition onSuccess: data => $data".logDebug()
                    try {
                        val recognizedText: String = JSONObject(data).getJSONObject("rows").getString(
                                "DisplayText"
                            )
                        "pcmFileRecognition onSuccess: text => $recognizedText".logDebug()
                        callback(recognizedText)
                    } catch (e: Exception) {
                        // The raw reply is classified by case-insensitive substrings, in this
                        // order: "host" gives 9999, "recognitionstatus" together with "fail" gives
                        // 4, "timeout" gives 9, and anything else gives 3. For example, a reply
                        // containing both "host" and "timeout" yields 9999, because it is checked
                        // first.
                        if (data.contains("host", true)) {
                            fail(9999, data)
                        } else if (data.contains("recognitionstatus", true) && data.contains(
                                "fail", true
                            )
                        ) {
                            fail(4, data)
                        } else if (data.contains("timeout", true)) {
                            fail(9, data)
                        } else {
                            fail(3, data)
                        }
                    }
                }

                override fun onFail(code: Int, error: String) {
                    // SDK failures are passed on with their own code and message.
                    fail(code, error)
                }
            })
    }

    fun generateImages(
        text: String,
        num: Int,
        style: String,
        doIt: (res: List<Pair<String, String>>) -> Unit,
        fail: (Int, String) -> Unit
    ) {
        "generateImages text == $text".logDebug()
        // Full-width periods are removed, so "A cat。" becomes "A cat". Image size and model id are
        // fixed, and the prompt language is set to "en".
        val prompt = text.replace("。", "")
        "generateImages prompt == $prompt".logDebug()
        CtHelper.get().aiImageWithBodyV3(
            ChatPictureRequestBody(
                data = ChatPictureRequestBody.ChatOverseasPictureParams(
                    // 移除句号
                    prompt = prompt,
                    imageCount = num,
                    width = 466,
                    height = 466,
                    modelId = "308",
                    expectLanguage ="en"
                )
            ),
            callback = object : IChatPictureCallback {
                override fun onSuccess(list: List<Pair<String, String>>) {
                    // Only the second value of each pair is logged, and the list is forwarded
                    // unchanged.
                    list.forEach { it.second.logDebug() }
                    doIt(list)
                }

                override fun onFail(code: Int, error: String) {
                    "text2Picture onFail: code = $code, error = $error".logDebug()
                    fail(code, error)
                }
            }
        )
    }

    /**
     * 将语言代码转换为翻译所需的语言和语音代码对
     */
    private fun languagePairForCode(code: Byte): Pair<String, String> {
        // Any code not listed, 2 included, falls back to the first pair. For example, code 6 gives
        // ("spa", "es"): "spa" goes into TranslateBody and "es" becomes the speech code.
        return when (code.toInt()) {
            1 -> "zh" to "zh"
            3 -> "en" to "en"
            4 -> "de" to "de"
            5 -> "ru" to "ru"
            6 -> "spa" to "es"
            7 -> "pt" to "pt"
            8 -> "fra" to "fr"
            9 -> "jp" to "ja"
            10 -> "ara" to "ar"
            11 -> "nl" to "nl"
            12 -> "it" to "it"
            15 -> "cs" to "cs"
            16 -> "dan" to "da"
            17 -> "el" to "el"
            22 -> "kor" to "ko"
            25 -> "pl" to "pl"
            26 -> "rom" to "ro"
            28 -> "swe" to "sv"
            29 -> "th" to "th"
            32 -> "vie" to "vi"
            38 -> "slo" to "sl"
            39 -> "bul" to "bg"
            42 -> "fin" to "fi"
            49 -> "est" to "et"
            else -> "zh" to "zh"
        }
    }

    /**
     * 由两个字节（源语言、目标语言）设置翻译语言
     */
    fun setLanguagesFromBytes(langByteArray: ByteArray) {
        // Only an array of exactly two bytes is accepted: byte 0 is the source and byte 1 is the
        // target. Any other length leaves both pairs unchanged.
        if (langByteArray.size == 2) {
            val sourceCode = langByteArray[0]
            val targetCode = langByteArray[1]

            sourceLanguage = languagePairForCode(sourceCode)
            targetLanguage = languagePairForCode(targetCode)
        }
    }


    /**
     * Sends one fixed sample record with type 3 and the caller's deviceId. The reply is only
     * logged and nothing is returned to the caller.
     */
    fun analyzeHealth(deviceId: String) {
        val list = arrayListOf<HealthData.Data>()
        list.add(HealthData.Data("3", "1", "4000", "80", "60", "70"))
        val healthData = HealthData(list)
        val healthBody = HealthDataBody(3, deviceId, "running_evaluation", healthData)
        val bodyList = listOf(healthBody)
        val requestBody: QueryBody<List<HealthDataBody>> =
            QueryBody(bodyList, DeviceUtils.getUniqueDeviceId())
        CtHelper.get().healthAnalysisWithBody(requestBody, object:ISimpleCallback{
            override fun onSuccess(data: String) {
                "healthAnalysis data = $data".logDebug()
            }

        })
    }


    /**
     * 接收到通知更新playState
     * @param bytes
     */
    fun onPlayStateBytes(bytes: ByteArray) {
        // Only one-byte notifications are handled. Values 0 to 3 map to states and any other value
        // becomes START. The listener runs after every accepted notification, even when the state
        // has not changed.
        if (bytes.size == 1) {
            val stateByte = bytes[0]
            "stateByte == $stateByte".logDebug()
            playState = when(stateByte .toInt()){
                0 -> STOP
                1 -> START
                2 -> PAUSE
                3 -> CONTINUE
                else -> START
            }
            playStateListener?.invoke(playState)
        }
    }

    fun selectModel(byteArray: ByteArray) {
        byteArray[0].logDebug()
        // Only the first byte is read. Code 1 and any unlisted code select the default string that
        // currentModel starts with.
        currentModel = when (byteArray[0].toInt()) {
            0 -> "doubao"
            2 -> "zhipu"
            3 -> "yiyan"
            4 -> "qianwen"
            5 -> "xh"
            6 -> "kimi"
            else -> {"deepseek"}
        }
    }
}
