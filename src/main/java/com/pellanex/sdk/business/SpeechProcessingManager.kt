/*
 * Runs streaming speech recognition and translation per session, plus Bluetooth device control,
 * text split requests and one-shot HTTP text-to-speech. Every start overload fills in defaults and
 * ends in asrTransByAudioRealRequest, which gets or creates the AsrSession for its id, sizes the
 * recorder's packets, opens the websocket with a result callback and only then starts recording.
 * Audio chunks flow from recorder to ws, and each JSON reply flows back through onAsrResult to the
 * caller's ISpeechProcessingCallback. bindAudioRecorder and setTtsSpeakerForSession store into the
 * session map before a start; stopRecoder removes the entry and discards them.
 */
package com.pellanex.sdk.business

import android.content.Context
import android.text.TextUtils
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.pellanex.sdk.DebugLogger
import com.pellanex.sdk.LogFormatter
import com.pellanex.sdk.StarBurstClientApiImpl
import com.pellanex.sdk.StarBurstSdk
import com.pellanex.sdk.api.ISpeechProcessingCallback
import com.pellanex.sdk.api.ISpeechProcessingManager
import com.pellanex.sdk.api.ISplitRequestCallback
import com.pellanex.sdk.api.ITextToSpeechCallback
import com.pellanex.sdk.common.okhttp.OkHttpUtils
import com.pellanex.sdk.common.okhttp.callback.Callback
import com.pellanex.sdk.core.asr.AsrBtDataManager
import com.pellanex.sdk.core.asr.AsrRes
import com.pellanex.sdk.core.asr.AsrWsRequest
import com.pellanex.sdk.core.asr.AudioRecorder
import com.pellanex.sdk.core.asr.HttpRequestManager
import com.pellanex.sdk.core.asr.TtsPlayProtocol600001
import com.pellanex.sdk.core.asr.TtsUtils
import com.pellanex.sdk.core.asr.callback.IVoiceRecordCallback
import com.pellanex.sdk.core.asr.callback.IWsAsrCallback
import com.pellanex.sdk.core.auth.AuthApiImpl
import com.pellanex.sdk.core.auth.AuthInfoManager
import com.pellanex.sdk.core.auth.api.IAuthInfoGetCallback
import com.pellanex.sdk.core.model.TextToSpeechRequestBean
import com.pellanex.sdk.core.network.NetworkConstants
import com.pellanex.sdk.core.opus.BaseOpusDecoder
import com.pellanex.sdk.core.recorder.BaseAudioRecorder
import com.pellanex.sdk.req.LanguageType
import com.pellanex.sdk.req.OpusExtraInfo
import com.pellanex.sdk.req.TTsFormat
import com.pellanex.sdk.req.TTsType
import com.pellanex.sdk.resp.AuthInfoRes
import com.pellanex.sdk.utils.JsonUtils
import com.pellanex.sdk.utils.SobLog
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response

class SpeechProcessingManager private constructor(
    private val mContext: Context
) : ISpeechProcessingManager {

    // 每个 sessionId 对应的独立实例（ws + recorder + 额外信息）
    data class AsrSession(
        val ws: AsrWsRequest,
        val audioRecorder: AudioRecorder,
        var baseRecorder: BaseAudioRecorder? = null,
        var ttsSpeakerType: String? = null,
        var ttsSpeakerId: String? = null
    )

    /**
     * Maps a session id to its socket, recorder and per-session speaker settings.
     * getOrCreateSession adds entries and only stopRecoder removes them, so an id with no entry
     * gets a fresh AsrWsRequest and AudioRecorder on its next use.
     */
    private val sessions = ConcurrentHashMap<Int, AsrSession>()

    /**
     * Holds definite recognized text segments in arrival order. There is one list for the whole
     * manager, not one per session, and asrTransByAudioRealRequest clears it on every start, so
     * starting any session empties what another running session has collected.
     */
    private val ttsTextMap = CopyOnWriteArrayList<String>()
    /**
     * Holds definite translated segments, kept the same way as ttsTextMap: shared by all sessions,
     * cleared at each start, and appended to only when a translation result is definite.
     */
    private val translateList = CopyOnWriteArrayList<String>()

    /**
     * 历史记录管理器
     */
    private val historyManager = IndexedHistoryManager()


    /**
     * 蓝牙设备控制
     */
    private val bluetoothDeviceController: ISpeechProcessingManager.IBluetoothDeviceController =
        object : ISpeechProcessingManager.IBluetoothDeviceController {
            /**
             * Each method of this controller hands its arguments unchanged to the AsrBtDataManager
             * singleton, so device recording state lives there and not in this manager or its
             * sessions.
             */
            override fun setDeviceTranslateLanguage(
                fromLanguage: LanguageType?,
                toLanguage: LanguageType?
            ) {
                AsrBtDataManager.getInstance().setTranslateLan(fromLanguage, toLanguage)
            }

            override fun setTranslateLanForChannels(
                leftFrom: LanguageType?,
                leftTo: LanguageType?,
                rightFrom: LanguageType?,
                rightTo: LanguageType?
            ) {
                AsrBtDataManager.getInstance()
                    .setTranslateLanForChannels(leftFrom, leftTo, rightFrom, rightTo)
            }

            override fun startDeviceRecord(
                type: Int,
                isTranslate: Boolean,
                fromLanguage: LanguageType?,
                toLanguage: LanguageType?,
                isTTs: Boolean,
                tTsFormat: TTsFormat?,
                tTsType: TTsType?,
                ttsSpeed: Float,
                savePath: String?
            ) {
                AsrBtDataManager.getInstance().startDeviceRecord(
                    type,
                    isTranslate,
                    fromLanguage,
                    toLanguage,
                    isTTs,
                    tTsFormat,
                    tTsType,
                    ttsSpeed,
                    savePath
                )
            }

            /**
             * Both startDeviceRecorder overloads use the two-argument startDeviceRecord; this one
             * passes a null save path.
             */
            override fun startDeviceRecorder(type: Int) {
                AsrBtDataManager.getInstance().startDeviceRecord(type, null)
            }

            override fun startDeviceRecorder(type: Int, savePath: String) {
                AsrBtDataManager.getInstance().startDeviceRecord(type, savePath)
            }

            override fun stopDeviceRecorder(type: Int) {
                AsrBtDataManager.getInstance().stopDeviceRecord(type)
            }

            override fun setOpusDecoder(opusDecoder: BaseOpusDecoder) {
                SobLog.d("TranslateManager", "setDecordOpus ==> $opusDecoder")
                AsrBtDataManager.getInstance().setOpusDecoder(opusDecoder)
            }

            override fun isDeviceRecordFileSaveEnabled(): Boolean {
                return AsrBtDataManager.getInstance().isRecordFileSaveEnabled
            }

            override fun setDeviceRecordFileSaveEnabled(enabled: Boolean) {
                AsrBtDataManager.getInstance().isRecordFileSaveEnabled = enabled
            }

            /**
             * The languages are set before A2DP translation starts, because startA2DPTranslate on
             * AsrBtDataManager takes no languages of its own.
             */
            override fun startA2DPTranslate(fromLanguage: LanguageType?, toLanguage: LanguageType?) {
                setDeviceTranslateLanguage(fromLanguage, toLanguage)
                AsrBtDataManager.getInstance().startA2DPTranslate()
            }

            override fun stopA2DPTranslate() {
                AsrBtDataManager.getInstance().stopA2DPTranslate()
            }

            override fun setCallChannelCount(channelCount: Int) {
                AsrBtDataManager.getInstance().setCallChannelCount(channelCount)
            }
        }


    /**
     * Shared end of every start overload. The order is: authentication check, session lookup, busy
     * check, clearing the shared text lists, building opus options, sizing recorder packets,
     * starting the socket with a result callback, and only then starting the recorder, so the
     * first audio bytes already have an open request to go to. The callback passed here receives
     * every recognition, translation, TTS and error event for this session.
     */
    private fun asrTransByAudioRealRequest(
        sessionId: Int,
        isTranslate: Boolean,
        lan: LanguageType,
        toLan: LanguageType,
        isTTs: Boolean,
        tTsFormat: TTsFormat,
        ttsType: TTsType,
        ttsSpeaker: String?,
        format: String,
        codec: String,
        opusInputPackageSize: Int,
        opusOutputPackageSize: Int,
        speechProcessingCallback: ISpeechProcessingCallback?
    ) {
        SobLog.d("TranslateManager", "start client record asr... sessionId = $sessionId")
        // Without authentication the caller gets onError(-1002), and no session is created or
        // touched.
        if (!StarBurstSdk.getInstance().clientApi.hasAuthentication()) {
            SobLog.d("TranslateManager", "not Authentication-")
            speechProcessingCallback?.onError(-1002, "Not Authentication")
            return
        }
        val session = getOrCreateSession(sessionId)
        val ws = session.ws
        val audioRecorder = session.audioRecorder
        // A second start on a session whose socket is still running is dropped silently: no
        // callback fires, and the earlier callback keeps receiving results.
        if (ws.isStart) {
            LogHelper.logWithIndex("asr is starting... sessionId = ", sessionId, TAG)
            return
        }
        ttsTextMap.clear()
        translateList.clear()
        // Opus extra info is built only for codec "opus" with format "raw", and it asks for opus
        // decoding; any other combination passes null to the socket.
        val opusExtraInfo: OpusExtraInfo? = if ("opus" == codec) {
            // opus 格式
            if ("raw" == format) {
                OpusExtraInfo().apply {
                    setOpusInputPackageSize(opusInputPackageSize)
                    setOpusOutputPackageSize(opusOutputPackageSize)
                    setDecodeOpus(true)
                }
            } else null
        } else {
            null
        }
        // 根据音频格式调整发送包大小
        if ("opus" == codec) {
            val decodeBytesPerSample = 2
            val bytesPerFrame = if (opusInputPackageSize == 0) {
                16
            } else {
                opusOutputPackageSize * decodeBytesPerSample / opusInputPackageSize
            }
            audioRecorder.sendSize = 7680 / bytesPerFrame
            LogFormatter.logFormatted(
                StringBuilder("opus audioRecorder = ").append(audioRecorder).append(", sendSize = "),
                audioRecorder.sendSize,
                TAG
            )
        } else {
            audioRecorder.sendSize = 7680
            LogFormatter.logFormatted(
                StringBuilder("pcm audioRecorder = ").append(audioRecorder).append(", sendSize = "),
                audioRecorder.sendSize,
                TAG
            )
        }

        // Languages go out as their language codes, and the TTS type and format as their value and
        // type fields. Speaker type and id are read from the session at this moment, so
        // setTtsSpeakerForSession must run before the start call to take effect.
        ws.start(
            isTranslate,
            lan.language,
            toLan.language,
            isTTs,
            ttsType.value,
            tTsFormat.type,
            ttsSpeaker,
            format,
            codec,
            opusExtraInfo,
            session.ttsSpeakerType,
            session.ttsSpeakerId,
            object : IWsAsrCallback {
                // Runs for every text message from the socket. A message is either a 600001
                // playback-parameter notice, which is cached and ends here, or an AsrRes. An
                // AsrRes with a code other than 200 becomes onError. Otherwise its text, speaker,
                // translation, TTS and last-package parts are each handled independently in that
                // order, so one message can trigger several callbacks.
                override fun onAsrResult(json: String) {
                    // 特判 code=600001，直接记录 TTS 播放参数并跳过后续解析
                    var code: Int? = null
                    var ttsPlayParam: TtsPlayProtocol600001? = null
                    var jsonObject: JsonObject? = null
                    // A parse failure is swallowed, and so is a missing or non-numeric "code". In
                    // those cases code stays null and the message falls through to the
                    // normal AsrRes path.
                    try { jsonObject = Gson().fromJson(json, JsonObject::class.java) } catch (e: Throwable) {}
                    code = try { jsonObject?.get("code")?.asInt } catch (e: Throwable) { null }

                    // The reply is logged after redaction so that base64 audio does not fill the
                    // log; the unredacted json is still what gets parsed below.
                    val sanitized = sanitizeAsrJsonForLog(json)
                    SobLog.d("TranslateManager", "json ==> $sanitized")

                    // 600001 entries are stored by requestId for later TTS chunks of the same
                    // request. An empty requestId or a parse failure only logs; in every 600001
                    // case the method returns without calling the caller back.
                    if (code == 600001) {
                        try {
                            ttsPlayParam = JsonUtils.stringToObject(
                                json,
                                TtsPlayProtocol600001::class.java
                            )
                            val rid = ttsPlayParam?.requestId
                            if (!rid.isNullOrEmpty()) {
                                // sr and bit are normalized here only for the log line. The parsed
                                // object goes into the cache unchanged, and TTS chunks normalize
                                // again when they read it.
                                val sr = TtsUtils.normalizeSampleRate(ttsPlayParam!!.playAudioSampleRate)
                                val bit = TtsUtils.normalizePlayBit(ttsPlayParam.playAudioBit)
                                TtsUtils.putTtsPlayParam(rid, ttsPlayParam)
                                SobLog.d(
                                    "TranslateManager",
                                    "600001 cached: rid=$rid, sr=$sr, bit=$bit"
                                )
                            } else {
                                SobLog.d("TranslateManager", "600001 ignored: requestId empty")
                            }
                        } catch (t: Throwable) {
                            SobLog.d("TranslateManager", "600001 parse error: ${t.message}")
                        }
                        return
                    }

                    // A body that fails to parse into AsrRes is dropped without any callback.
                    val asrRes =
                        JsonUtils.stringToObject(json, AsrRes::class.java) ?: return
                    // 非 200 状态码按错误回调
                    val errorCode = asrRes.code
                    // A missing code is reported as -1, together with the message from the reply.
                    if (errorCode == null || errorCode != 200) {
                        speechProcessingCallback?.onError(errorCode ?: -1, asrRes.msg)
                        return
                    }
                    val textResult = asrRes.textResult
                    // Every non-empty text reaches onRecognizeText, whether definite or not; only
                    // definite text is appended to ttsTextMap.
                    if (!TextUtils.isEmpty(textResult)) {
                        val isDefinite = asrRes.isDefinite()

                        val textResultTogether =
                            textResultTogether(ttsTextMap)

                        //拼接，如果当前是最终展示，则最终展示的内容和下次展示的内容合并
                        if (isDefinite) {
                            ttsTextMap.add(textResult!!)
                        }
                        // 对外层暴露原始的textResult与isDefinite，用于外层自行拼接或处理
                        speechProcessingCallback?.onRecognizeText(asrRes)
                    }

                    // Speaker results pass through historyManager, a single instance shared by all
                    // sessions, so a fingerprint already seen under the same definite index is not
                    // reported again. The list on asrRes is replaced with only the new entries,
                    // and if none remain, onSpeakerResult is not called.
                    val speakerResults = asrRes.speakerResult
                    if (!speakerResults.isNullOrEmpty()) {
                        val newResults = historyManager.filterNewResults(asrRes.speakerResult)
                        if (newResults.isNotEmpty()) {
                            asrRes.speakerResult = newResults
                            speechProcessingCallback?.onSpeakerResult(asrRes)
                        }
                    }
                    val translateResult = asrRes.translateResult
                    SobLog.d("TranslateManager", "translateResult--$translateResult")
                    // Translation follows the same rule as recognized text: every non-empty piece
                    // reaches onTranslateText, and only definite pieces are kept in translateList.
                    translateResult?.let {
                        val isDefinite = it.isDefinite()
                        val translateResultText = it.text
                        SobLog.d("TranslateManager", "translateResultText--$translateResultText")
                        if (!TextUtils.isEmpty(translateResultText)) {
                            val translateResultTogether =
                                translateResultTogether(translateList)
                            // 拼接，如果当前是最终展示，则最终展示的内容和下次展示的内容合并
                            if (isDefinite) {
                                translateList.add(translateResultText!!)
                            }
                            // 对外层暴露原始的translateResult与isDefinite，用于外层自行拼接或处理
                            speechProcessingCallback?.onTranslateText(asrRes)
                        }
                    }
                    asrRes.ttsResult?.let { tts ->
                        // 处理合成语音返回的base64
                        if (isTTs) {
                            val streamPiece = tts.streamPiece
                            SobLog.d(
                                "TranslateManager",
                                "ttsResult meta: translateIndex=${tts.translateIndex ?: -1}, streamPieceLen=${streamPiece?.length ?: 0}"
                            )
                            if (streamPiece == null) return@let
                            // The decoded bytes go to onTtsResult as they are, together with the
                            // sample rate and bit depth looked up in the 600001 cache.
                            val pcm = Base64.decode(streamPiece, Base64.DEFAULT)
                            // 按当前会话请求ID获取播放参数
                            val reqId = asrRes.requestId
                            // Playback parameters come from the 600001 cache under the same
                            // requestId. If no 600001 arrived for this request, cachedPlayParam is null and
                            // the normalize helpers get null. A missing translateIndex is reported
                            // as -1.
                            val cachedPlayParam = TtsUtils.getTtsPlayParam(reqId)
                            val sr = TtsUtils.normalizeSampleRate(cachedPlayParam?.playAudioSampleRate)
                            val bit = TtsUtils.normalizePlayBit(cachedPlayParam?.playAudioBit)
                            speechProcessingCallback?.onTtsResult(tts.translateIndex ?: -1, pcm, sr, bit)
                        }
                    }
                    SobLog.d(
                        "TranslateManager",
                        "onAsrResult: isLastPackage = " + asrRes.isLastPackage
                    )
                    // 最后包
                    if (asrRes.isLastPackage) {
                        speechProcessingCallback?.onLastPackage()
                    }
                }

                // A socket close only logs; the caller learns of the end through onEnd, which is
                // passed on as the caller's onClose.
                override fun onClose() {
                    SobLog.d("TranslateManager", "onClose")
                }

                override fun onEnd() {
                    SobLog.d("TranslateManager", "onEnd")
                    speechProcessingCallback?.onClose()
                }

                override fun onError(errorCode: Int, error: String?) {
                    SobLog.d("TranslateManager", "onError ==> $errorCode msg==> $error")

                    speechProcessingCallback?.onError(errorCode, error)
                }
            })
        // Bridges recorder events to the socket. Every recorded chunk is first shown to the caller
        // and then sent to ws, and a recorder stop stops the socket and reports onStop with an
        // empty string.
        val voiceRecordCallback: IVoiceRecordCallback = object : IVoiceRecordCallback {
            override fun onVoiceRecord(recordBytes: ByteArray) {
                speechProcessingCallback?.onVoiceRecord(recordBytes)
                SobLog.d("send data..." + recordBytes.size)
                ws.data(recordBytes)
            }

            override fun onStop() {
                ws.stop()
                speechProcessingCallback?.onStop("")
            }

            override fun onFileSaved(path: String) {
                SobLog.d("onFileSaved ==> $path")
                speechProcessingCallback?.onFileSaved(path)
            }

            override fun onRecordError(code: Int, msg: String) {
                SobLog.d("onRecordError ==> $code msg==> $msg")
                speechProcessingCallback?.onError(code, msg)
            }
        }

        // A recorder bound with bindAudioRecorder takes precedence; otherwise the AudioRecorder
        // records by itself using the application context.
        val rec = session.baseRecorder
        if (rec != null) {
            audioRecorder.startRecording(rec, voiceRecordCallback)
        } else {
            audioRecorder.startRecording(mContext, voiceRecordCallback)
        }
    }

    /**
     * Keys are copied to a list first because stopRecoder(id) removes entries from the map during
     * the loop.
     */
    override fun stopRecoder() {
        SobLog.d("TranslateManager", "stop record asr... all sessions")
        val keys = sessions.keys.toList()
        keys.forEach { id -> stopRecoder(id) }
    }

    override fun stopRecoder(sessionId: Int) {
        LogHelper.logWithIndex("stop record asr... sessionId = ", sessionId, TAG)
        // The session is removed before its recorder stops. The next start for the same id
        // therefore builds a new socket and recorder, and any recorder bound or speakers set
        // earlier for this id are gone. An unknown id does nothing.
        val session = sessions.remove(sessionId)
        session?.audioRecorder?.stopRecording()
    }

    /**
     * Plain recognition with defaults: codec "raw" and opus sizes 0. It goes through the codec
     * overload below, which adds language ZH_CN and ends in the default session.
     */
    override fun startAsrByAudio(
        isNeedTts: Boolean,
        tTsFormat: TTsFormat,
        ttsSpeaker: String?,
        speechProcessingCallback: ISpeechProcessingCallback
    ) {
        startAsrByAudio(
            isNeedTts,
            tTsFormat,
            ttsSpeaker,
            "raw",
            0,
            0,
            speechProcessingCallback
        )

    }


    /**
     * Recognition in a chosen language with codec "raw"; it resolves to the codec overload near
     * the end of the class.
     */
    override fun startAsrByAudio(
        isNeedTts: Boolean,
        language: LanguageType,
        tTsFormat: TTsFormat,
        ttsSpeaker: String?,
        speechProcessingCallback: ISpeechProcessingCallback
    ) {
        startAsrByAudio(
            isNeedTts,
            language,
            tTsFormat,
            ttsSpeaker,
            "raw",
            0,
            0,
            speechProcessingCallback
        )

    }

    /**
     * Recognition passes the same language as source and target, with isTranslate false, session 0
     * and streaming TTS.
     */
    override fun startAsrByAudio(
        isNeedTts: Boolean,
        language: LanguageType,
        tTsFormat: TTsFormat,
        ttsSpeaker: String?,
        format: String,
        codec: String,
        opusInputPackageSize: Int,
        opusOutputPackageSize: Int,
        speechProcessingCallback: ISpeechProcessingCallback
    ) {
        asrTransByAudioRealRequest(
            DEFAULT_SESSION_ID,
            false,
            language,
            language,
            isNeedTts,
            tTsFormat,
            TTsType.STREAM,
            ttsSpeaker,
            format,
            codec,
            opusInputPackageSize,
            opusOutputPackageSize,
            speechProcessingCallback
        )

    }

    override fun startAsrByAudio(
        isNeedTts: Boolean,
        tTsFormat: TTsFormat,
        ttsSpeaker: String?,
        codec: String,
        opusInputPackageSize: Int,
        opusOutputPackageSize: Int,
        speechProcessingCallback: ISpeechProcessingCallback
    ) {
        startAsrByAudio(
            isNeedTts,
            LanguageType.ZH_CN,
            tTsFormat,
            ttsSpeaker,
            codec,
            opusInputPackageSize,
            opusOutputPackageSize,
            speechProcessingCallback
        )

    }

    /**
     * Translation with TTS off, MP3 format and no speaker.
     */
    override fun startTranslateByAudio(
        fromLanguage: LanguageType,
        toLanguage: LanguageType,
        speechProcessingCallback: ISpeechProcessingCallback
    ) {
        startTranslateByAudio(
            fromLanguage,
            toLanguage,
            false,
            TTsFormat.MP3,
            null,
            speechProcessingCallback
        )

    }

    /**
     * Resolves to the codec overload with codec "raw" and opus sizes 0, so audio is sent with the
     * 7680-byte packet size.
     */
    override fun startTranslateByAudio(
        fromLanguage: LanguageType,
        toLanguage: LanguageType,
        isNeedTts: Boolean,
        tTsFormat: TTsFormat,
        ttsSpeaker: String?,
        speechProcessingCallback: ISpeechProcessingCallback
    ) {
        startTranslateByAudio(
            fromLanguage,
            toLanguage,
            isNeedTts,
            tTsFormat,
            ttsSpeaker,
            "raw",
            0,
            0,
            speechProcessingCallback
        )

    }

    /**
     * The full translation form on session 0, with both format and codec chosen by the caller.
     */
    override fun startTranslateByAudio(
        fromLanguage: LanguageType,
        toLanguage: LanguageType,
        isNeedTts: Boolean,
        tTsFormat: TTsFormat,
        ttsSpeaker: String?,
        format: String,
        codec: String,
        opusInputPackageSize: Int,
        opusOutputPackageSize: Int,
        speechProcessingCallback: ISpeechProcessingCallback
    ) {
        asrTransByAudioRealRequest(
            DEFAULT_SESSION_ID,
            true,
            fromLanguage,
            toLanguage,
            isNeedTts,
            tTsFormat,
            TTsType.STREAM,
            ttsSpeaker,
            format,
            codec,
            opusInputPackageSize,
            opusOutputPackageSize,
            speechProcessingCallback
        )

    }

    /**
     * Same as the full form, with format fixed to "raw".
     */
    override fun startTranslateByAudio(
        fromLanguage: LanguageType,
        toLanguage: LanguageType,
        isNeedTts: Boolean,
        tTsFormat: TTsFormat,
        ttsSpeaker: String?,
        codec: String,
        opusInputPackageSize: Int,
        opusOutputPackageSize: Int,
        speechProcessingCallback: ISpeechProcessingCallback
    ) {
        asrTransByAudioRealRequest(
            DEFAULT_SESSION_ID,
            true,
            fromLanguage,
            toLanguage,
            isNeedTts,
            tTsFormat,
            TTsType.STREAM,
            ttsSpeaker,
            "raw",
            codec,
            opusInputPackageSize,
            opusOutputPackageSize,
            speechProcessingCallback
        )

    }

    /**
     * Session-specific translation with format and codec both "raw" and opus sizes 0. Together
     * with bindAudioRecorder and setTtsSpeakerForSession, this lets separate sessions run under
     * different ids.
     */
    override fun startTranslateByAudio(
        sessionId: Int,
        fromLanguage: LanguageType,
        toLanguage: LanguageType,
        isNeedTts: Boolean,
        tTsFormat: TTsFormat,
        ttsSpeaker: String?,
        speechProcessingCallback: ISpeechProcessingCallback
    ) {
        asrTransByAudioRealRequest(
            sessionId,
            true,
            fromLanguage,
            toLanguage,
            isNeedTts,
            tTsFormat,
            TTsType.STREAM,
            ttsSpeaker,
            "raw",
            "raw",
            0,
            0,
            speechProcessingCallback
        )

    }

    /**
     * This setter and the three below write fields on AsrWsRequest itself rather than on a
     * session, so one value is shared by every session's socket.
     */
    override fun enableSpeakerSeparate(enableSpeakerSeparate: Boolean) {
        AsrWsRequest.enableSpeakerSeparate = enableSpeakerSeparate

    }

    override fun setLlmTranslate(llmTranslate: Boolean) {
        AsrWsRequest.llmTranslate = llmTranslate
    }


    override fun setTtsSampleRate(ttsSampleRate: Int) {
        AsrWsRequest.ttsSampleRate = ttsSampleRate
    }

    override fun setTtsSpeed(ttsSpeed: Float) {
        AsrWsRequest.ttsSpeed = ttsSpeed
    }

    /**
     * This callback goes to AsrBtDataManager for device-recorded audio. Sessions started here get
     * their callback through each start call instead.
     */
    override fun setSpeechProcessingCallback(speechProcessingCallback: ISpeechProcessingCallback) {
        AsrBtDataManager.getInstance().setAsrCallBack(speechProcessingCallback)
    }

    override fun getBluetoothDeviceHandler(): ISpeechProcessingManager.IBluetoothDeviceController {
        return bluetoothDeviceController
    }

    /**
     * Creates the session if it is missing, so the speakers can be set before the start call reads
     * them. On a session that is already running, the new values are not read until a later start.
     */
    override fun setTtsSpeakerForSession(
        sessionId: Int,
        ttsSpeakerType: String?,
        ttsSpeakerId: String?
    ) {
        DebugLogger.logWithText(
            StringBuilder("setTtsSpeakerForSession sessionId = ").append(sessionId).append(", type = ")
                .append(ttsSpeakerType).append(", id = "),
            ttsSpeakerId,
            TAG
        )
        val session = getOrCreateSession(sessionId)
        session.ttsSpeakerType = ttsSpeakerType
        session.ttsSpeakerId = ttsSpeakerId
    }

    /**
     * Must be called before the start for this id, because the recorder is chosen when recording
     * begins. It must be repeated after stopRecoder, because that call discards the session.
     */
    override fun bindAudioRecorder(sessionId: Int, recorder: BaseAudioRecorder) {
        SobLog.d(
            "TranslateManager",
            "bindAudioRecorder sessionId = $sessionId, recorder = $recorder"
        )
        val session = getOrCreateSession(sessionId)
        session.baseRecorder = recorder
    }

    override fun startTranslateByAudio(
        sessionId: Int,
        fromLanguage: LanguageType,
        toLanguage: LanguageType,
        isNeedTts: Boolean,
        tTsFormat: TTsFormat,
        ttsSpeaker: String?,
        format: String,
        codec: String,
        opusInputPackageSize: Int,
        opusOutputPackageSize: Int,
        speechProcessingCallback: ISpeechProcessingCallback
    ) {
        asrTransByAudioRealRequest(
            sessionId,
            true,
            fromLanguage,
            toLanguage,
            isNeedTts,
            tTsFormat,
            TTsType.STREAM,
            ttsSpeaker,
            format,
            codec,
            opusInputPackageSize,
            opusOutputPackageSize,
            speechProcessingCallback
        )

    }

    /**
     * The shortest form: recognition with TTS off, MP3 format, no speaker, the default language
     * and the default session.
     */
    override fun startAsrByAudio(speechProcessingCallback: ISpeechProcessingCallback) {
        startAsrByAudio(
            false,
            TTsFormat.MP3,
            null,
            speechProcessingCallback
        )

    }

    /**
     * All recognition overloads end here. Format is fixed to "raw", and the source language is
     * also used as the target.
     */
    override fun startAsrByAudio(
        isNeedTts: Boolean,
        language: LanguageType,
        tTsFormat: TTsFormat,
        ttsSpeaker: String?,
        codec: String,
        opusInputPackageSize: Int,
        opusOutputPackageSize: Int,
        speechProcessingCallback: ISpeechProcessingCallback
    ) {
        asrTransByAudioRealRequest(
            DEFAULT_SESSION_ID,
            false,
            language,
            language,
            isNeedTts,
            tTsFormat,
            TTsType.STREAM,
            ttsSpeaker,
            "raw",
            codec,
            opusInputPackageSize,
            opusOutputPackageSize,
            speechProcessingCallback
        )

    }

    /**
     * Cancels through the HttpRequestManager singleton, which also handles the three split
     * requests below.
     */
    override fun cancelSplitRequest() {
        HttpRequestManager.getInstance().cancelRequest()

    }

    /**
     * The split-request methods check authentication with the client API for this context. They
     * report 1002 as a positive number, unlike the -1002 of the streaming and TTS paths. A null
     * text is passed on as is here.
     */
    override fun summaryByTextWithSplit(
        text: String?,
        callback: ISplitRequestCallback?
    ) {
        if (!StarBurstClientApiImpl.getInstance(mContext).hasAuthentication()) {
            SobLog.d("TranslateManager", "summaryBytextWithSplit-not Authentication-")
            callback?.onError(1002, "Not Authentication")
            return
        }
        HttpRequestManager.getInstance()
            .summerBytextWithSplit(text, callback)

    }

    /**
     * A null text is sent as an empty string.
     */
    override fun extracTraveInfoByText(
        text: String?,
        callback: ISplitRequestCallback?
    ) {
        if (!StarBurstClientApiImpl.getInstance(mContext).hasAuthentication()) {
            SobLog.d("TranslateManager", "extracTraveInfoByText-not Authentication-")
            callback?.onError(1002, "Not Authentication")
            return
        }
        HttpRequestManager.getInstance()
            .travelInfoExtractionByTextWithSplit(text ?: "", callback)

    }

    override fun translateByTextWithSplit(
        text: String?,
        language: LanguageType?,
        targetLanguage: LanguageType?,
        callback: ISplitRequestCallback?
    ) {
        if (!StarBurstClientApiImpl.getInstance(mContext).hasAuthentication()) {
            SobLog.d("TranslateManager", "translateBytextWithSplit-not Authentication-")
            callback?.onError(1002, "Not Authentication")
            return
        }
        HttpRequestManager.getInstance()
            .translateBytextWithSplit(text, language, targetLanguage, callback)

    }

    /**
     * Makes one HTTP synthesis call: authentication check, then auth info for the headers, then
     * the JSON body, then the post. The callback gets -1002 for missing authentication or failed
     * auth info, -1001 for a network failure and -1003 for an empty body. On success, the raw body
     * string goes to onResult.
     */
    override fun textToSpeech(
        companyId: String,
        text: String,
        reqId: String,
        speedRatio: Float,
        voiceType: String,
        encoding: String?,
        textToSpeechCallback: ITextToSpeechCallback?
    ) {
        if (!StarBurstSdk.getInstance().clientApi.hasAuthentication()) {
            SobLog.d("TranslateManager", "textToSpeech-not Authentication-")
            textToSpeechCallback?.onError(-1002, "Not Authentication")
            return
        }
        // 先获取 AuthInfo，再发起合成请求
        AuthInfoManager.getAuthInfo(
            StarBurstSdk.getInstance().sdkContext,
            object : IAuthInfoGetCallback {
                override fun onAuthInfoLoad(authInfoRes: AuthInfoRes?) {
                    val user = TextToSpeechRequestBean.User(AuthApiImpl.deviceName)
                    // Encoding falls back to "pcm" when null, and 16000 is passed as the fourth
                    // Audio field.
                    val audio = TextToSpeechRequestBean.Audio(
                        voiceType,
                        encoding ?: "pcm",
                        speedRatio,
                        16000
                    )

                    // companyId is sent as a header, not in the body.
                    val request = TextToSpeechRequestBean.Request(reqId, text, "query")
                    val bean = TextToSpeechRequestBean(user, audio, request)
                    val json = Gson().toJson(bean)
                    // 请求体为 {"RequestJson": "<序列化后的 bean>"}
                    val innerJson =
                        Gson().toJson(mapOf("RequestJson" to json))

                    val url = NetworkConstants.getTextToSpeechUrl()

                    OkHttpUtils.postString()
                        .url(url)
                        .addCommonHeaders(authInfoRes)
                        .addPpeHeadersIfNeeded()
                        .addHeader("companyId", companyId)
                        .content(innerJson)
                        .mediaType("application/json; charset=utf-8".toMediaTypeOrNull())
                        .build()
                        .execute(object : Callback<Any>() {
                            @Throws(IOException::class)
                            override fun parseNetworkResponse(
                                response: Response?,
                                id: Int
                            ): Any? {
                                // An empty or missing body becomes null, which onResponse turns
                                // into -1003.
                                val body = response?.body?.string()
                                if (!TextUtils.isEmpty(body)) return body
                                return null
                            }

                            override fun onError(call: Call?, e: Exception?, id: Int) {
                                textToSpeechCallback?.onError(-1001, e?.message)
                            }

                            override fun onResponse(response: Any?, id: Int) {
                                if (response != null) {
                                    textToSpeechCallback?.onResult(response.toString())
                                } else {
                                    textToSpeechCallback?.onError(-1003, "response is null")
                                }
                            }
                        })
                }

                override fun onLoadFailed() {
                    textToSpeechCallback?.onError(-1002, "authentication error")
                }
            }
        )
    }

    /**
     * For an id not yet in the map, creates a new AsrWsRequest instance and AudioRecorder and
     * stores them, with no bound recorder and no speaker fields set.
     */
    private fun getOrCreateSession(sessionIdParam: Int): AsrSession {
        val exist = sessions[sessionIdParam]
        if (exist != null) return exist
        val ws = AsrWsRequest.createNewInstance()
        val recorder = AudioRecorder()
        val session = AsrSession(ws, recorder)
        sessions[sessionIdParam] = session
        return session
    }

    companion object {
        private const val TAG = "TranslateManager"
        /**
         * Used by every start overload that has no sessionId parameter.
         */
        private const val DEFAULT_SESSION_ID = 0

        /**
         * Double-checked locking on the volatile instance. Only the first caller's application
         * context is kept, so the Context passed on later calls is ignored.
         */
        @JvmStatic
        fun getInstance(context: Context): SpeechProcessingManager {
            if (null == instance) {
                synchronized(this) {
                    if (null == instance) {
                        instance = SpeechProcessingManager(context.applicationContext)
                    }
                }
            }
            return instance!!
        }

        @Volatile
        private var instance: SpeechProcessingManager? = null
    }

    /**
     * Replaces ttsResult.streamPiece with a placeholder that carries its length; for example, a
     * 2048-character piece logs as <redacted,len=2048>. For empty input, a JSON null, or any
     * exception, the original text is returned; an object without ttsResult is returned unchanged.
     */
    private fun sanitizeAsrJsonForLog(json: String): String {
        if (json.isEmpty()) return json
        return try {
            val obj = Gson().fromJson(json, JsonObject::class.java) ?: return json
            val tts = try { obj.getAsJsonObject("ttsResult") } catch (e: Throwable) { null }
            if (tts != null) {
                val s = try { tts.get("streamPiece")?.asString } catch (e: Throwable) { null }
                if (!s.isNullOrEmpty()) {
                    tts.addProperty("streamPiece", "<redacted,len=${s.length}>")
                }
            }
            obj.toString()
        } catch (e: Throwable) {
            json
        }
    }

    /**
     * Concatenates the segments in list order with no separator; a null list gives an empty
     * string.
     */
    private fun textResultTogether(ttsTextList: List<String>?): String {
        val sb = StringBuilder()
        ttsTextList?.forEach { key ->
            sb.append(key)
        }
        return sb.toString()
    }

    /**
     * Same concatenation as textResultTogether, applied to translated segments.
     */
    private fun translateResultTogether(translateResult: List<String>?): String {
        val sb = java.lang.StringBuilder()
        translateResult?.forEach { key ->
            sb.append(key)
        }
        return sb.toString()
    }

    /**
     * 基于分段 index 的历史记录管理器，按索引分组判重
     */
    class IndexedHistoryManager {
        // 当前正在进行的分段 index（可能是最终的，也可能是临时的）
        private val currentDefiniteIndex = AtomicInteger(-1)

        // 历史记录：Key 为 definiteIndex，Value 为该 index 下的指纹集合
        // 使用 ConcurrentHashMap 确保读写安全
        private val historyGroups = ConcurrentHashMap<Int, LinkedHashSet<String>>()

        /**
         * 核心逻辑：检查相位转换
         * 当发现 definiteIndex 发生了变化，判定旧的一轮已结束，清理其数据。
         */
        private fun checkPhaseTransition(newIndex: Int) {
            // Example: the current index is 3 and a result with index 4 arrives. The CAS moves the
            // index to 4 and drops the fingerprint set for 3. If a result with index 3 came back
            // later, its fingerprints would count as new again. When two threads race, only the
            // one whose CAS wins removes the old group.
            val lastIndex = currentDefiniteIndex.get()

            // 如果索引没变，直接返回，不做浪费性的操作
            if (newIndex == lastIndex) return

            // 只有当 CompareAndSet 成功时，才执行清理 (处理多线程竞争)
            if (currentDefiniteIndex.compareAndSet(lastIndex, newIndex)) {
                // 此时 lastIndex 代表的那一轮已结束，其对应的数据不再需要
                historyGroups.remove(lastIndex)
            }
        }

        /**
         * 处理结果：返回过滤后的新结果
         */
        fun filterNewResults(results: List<AsrRes.SpeakerResultDTO>): List<AsrRes.SpeakerResultDTO> {
            // Keeps input order and returns only entries whose featureFingerprint is not yet in
            // the group for their definiteIndex. Example: (2,a), (2,a), (3,a) yields the first and
            // third. The second repeats a in group 2; the third opens group 3, which starts empty
            // once group 2 is dropped. Duplicates within one call are caught too, since each entry
            // is added before the next is checked. An empty input returns an empty list.
            val validResults: MutableList<AsrRes.SpeakerResultDTO> = mutableListOf<AsrRes.SpeakerResultDTO>()


            for (dto in results) {

                val definiteIndex: Int = dto.definiteIndex

                // 1. 检查是否进入下一轮 (只是为了清理内存)
                checkPhaseTransition(definiteIndex)

                SobLog.d(
                    "TranslateManager",
                    "dto.featureFingerprint = " + dto.featureFingerprint
                )

                // 2. 获取或创建当前 index 的集合 (允许修改)
                val currentGeneration: MutableSet<String> = historyGroups.getOrPut(definiteIndex) {
                    LinkedHashSet<String>()
                }

                // 3. 判重与添加
                // 添加成功返回 true (说明是新的)，已存在返回 false
                val isNewEntry: Boolean

                // LinkedHashSet is not thread-safe, so the add runs under the set's own lock, and
                // its return value decides newness in one step.
                synchronized(
                    currentGeneration
                ) {
                    isNewEntry = currentGeneration.add(dto.featureFingerprint)
                }

                if (isNewEntry) {
                    validResults.add(dto)
                }
            }
            return validResults
        }
    }

}
