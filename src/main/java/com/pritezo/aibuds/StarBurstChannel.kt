/*
 * Connects Flutter method and event channels to the AI kit for multi-round chat, live recording
 * with recognition, voice and text translation, summary, speech synthesis and file recognition.
 * One instance per FlutterEngine keeps each flow's RxJava subscription and audio source in fields,
 * and starting a flow stops or disposes whatever its field still holds. Flows that capture live
 * audio first ask for AIService in the foreground through startAIService; its result receiver may
 * later stop the source and dispose the session. init registers probes and force-stoppers on the
 * shared aiKitManager that read these fields, and destroy unregisters them and releases every
 * field.
 */
package com.pritezo.aibuds

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.pellanex.sdk.StarBurstSdk
import com.pritezo.aibuds.ai.AiChatIntentEndTimer
import com.pritezo.aibuds.ai.AiChatTurnGate
import com.pritezo.aibuds.ai.AiRecordStartGate
import com.pritezo.aibuds.ai.BajiAiLog
import com.pritezo.aibuds.ai.SpeechSessionStore
import com.pritezo.aibuds.ai.WearKitChatBusy
import com.pritezo.aibuds.compat.AiChatLocationUpdateRequest
import com.pritezo.aibuds.compat.AiKitManager
import com.pritezo.aibuds.compat.parseAiChatLocationUpdate
import com.pritezo.aibuds.compat.setAIChatState
import com.pritezo.aibuds.earphone.ABMateManager
import com.pritezo.aibuds.earphone.AIService
import com.pritezo.aibuds.earphone.AiAudioSourceAbMate
import com.pritezo.aibuds.earphone.AiAudioSourceWearKit
import com.pritezo.aibuds.earphone.AiPhotoSourceAbMate
import com.pritezo.aibuds.earphone.AiServiceStartAttempt
import com.pritezo.aibuds.function.AndroidDialogueAudioRoute
import com.pritezo.aibuds.function.DialogueAudioRouteController
import com.pritezo.aibuds.model.AIRecord
import com.pritezo.aibuds.model.AIRecordInfo
import com.pritezo.aibuds.model.AIRecordSummary
import com.pritezo.aibuds.model.AISimFileInfo
import com.pritezo.aibuds.model.AsrInfo
import com.pritezo.aibuds.model.TTSResult
import com.pritezo.aibuds.model.TranslateInfo
import com.pritezo.aikit.AiKit
import com.pritezo.aikit.audio.AiAudioSource
import com.pritezo.aikit.audio.AiAudioSourceFile
import com.pritezo.aikit.audio.AiAudioSourceRecorder
import com.pritezo.aikit.audio.AiChatPcmDebugConfig
import com.pritezo.aikit.exception.AiOperationException
import com.pritezo.aikit.eyeear.EyeEarKit
import com.pritezo.aikit.model.AiAsrParams
import com.pritezo.aikit.model.AiAsrResult
import com.pritezo.aikit.model.AiAudioFormat
import com.pritezo.aikit.starburst.StarBurstKit
import com.pritezo.aikit.pritezo.PritezoKit
import com.pritezo.wearkit.apis.model.speech.WKSpeechSession

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.disposables.SerialDisposable

import java.io.File
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

import org.json.JSONObject

import timber.log.Timber

class StarBurstChannel private constructor(private val flutterEngine: FlutterEngine, private val context: Context) {

    private var providerStateDisposable: Disposable? = null
    private var connectionStateDisposable: Disposable? = null
    private var authStateDisposable: Disposable? = null
    private var textTranslateDisposable: Disposable? = null
    private var textSummaryDisposable: Disposable? = null
    private var textTtsDisposable: Disposable? = null
    /**
     * Live recording and voice translation both store their recognition here, so starting one
     * disposes the other. The chat busy check, the record probes and the busy probe treat either
     * one as a running record.
     */
    private var asrDisposable: Disposable? = null
    /**
     * Paired with asrDisposable. A user stop of recording or voice translation only stops this
     * source; neither of those stops disposes the subscription.
     */
    private var asrAudioSource: AiAudioSource? = null
    private var fileAsrDisposable: Disposable? = null
    private var fileAsrAudioSource: AiAudioSource? = null
    private var chatDisposable: Disposable? = null
    /**
     * Set only by setAIRecord's phone-side start; the record-start pending probe reads it, and
     * destroy clears it.
     */
    private var activeStartGate: AiRecordStartGate? = null
    /**
     * Replaced by a new UUID on every chat start and cleared by destroy.
     */
    internal var latestChatSessionId: String? = null
    /**
     * Present only while a chat on a StarBurstKit runs. scheduleIntentEnd wraps the timer's
     * schedule call, and scheduleAIChatIntentEnd answers "inactive" while it is null.
     */
    private var intentEndTimer: AiChatIntentEndTimer? = null
    private var scheduleIntentEnd: ((String, String, Int, Boolean) -> String)? = null
    internal val gson = Gson()
    /**
     * Event channel names bound in registerChannel; each must equal the name the Dart side opens.
     */
    private val eventAITranslate = "com.priteZo.soundBuds/aiTranslate"
    private val eventAIRecord = "com.priteZo.soundBuds/aiRecord"
    private val eventSummary = "com.priteZo.soundBuds/summary"
    private val eventTranslate = "com.priteZo.soundBuds/translateSplit"
    private val eventAIChat = "com.priteZo.soundBuds/aiChat"
    private val eventRecognize = "com.priteZo.soundBuds/recordRecognize"
    private val eventAIRecordState = "com.priteZo.soundBuds/aiRecordState"
    private val eventDeviceAIRecordState = "com.priteZo.soundBuds/deviceAiRecordState"
    private val stateAIChat = "com.priteZo.soundBuds/893xStateAIChat"
    private val authResultEvent = "com.priteZo.soundBuds/authResult"
    private val aiProviderStateEvent = "com.priteZo.soundBuds/aiProviderState"
    private var aiProviderStateSink: EventChannel.EventSink? = null
    private var aiTranslate: EventChannel.EventSink? = null
    private val ttsPlayStop = "com.priteZo.soundBuds/ttsPlayStop"
    private val ttsData = "com.priteZo.soundBuds/ttsData"
    private val createTTSResult = "com.priteZo.soundBuds/createTTSResult"
    private var toastError = "com.priteZo.soundBuds/toastError"
    private var speakerResult = "com.priteZo.soundBuds/setSpeakerResult"
    private var translateFileInfo = "com.priteZo.soundBuds/translateFileInfo"
    private var aiRecord: EventChannel.EventSink? = null
    /**
     * Receives 2 when an AbMate-sourced recording ends, and is set back to null when Flutter
     * cancels the stream.
     */
    internal var aiRecordState: EventChannel.EventSink? = null
    internal var deviceAiRecordState: EventChannel.EventSink? = null
    private var deviceAiRecordStateDisposable: Disposable? = null
    private var summary: EventChannel.EventSink? = null
    private var translate: EventChannel.EventSink? = null
    private var createTTSResultEvent: EventChannel.EventSink? = null
    /**
     * Each translateByVoice takes a token here. Results and failures carrying an older token are
     * dropped, and destroy invalidates the current one.
     */
    private val voiceTranslateSessionGate = VoiceTranslateSessionGate()
    /**
     * Switches dialogue playback between glasses and speaker for configureDialogueAudioOutput;
     * resetDialogueAudioOutput and destroy reset it.
     */
    private val dialogueAudioRouteController = DialogueAudioRouteController(
        AndroidDialogueAudioRoute(context.getSystemService(Context.AUDIO_SERVICE) as AudioManager),
        2,
    ) { message -> Timber.tag("DialogueAudioRoute").i(message) }
    /**
     * Language for the next live recording. It is empty until setAIRecordLanguage runs, and a null
     * argument sets it back to empty.
     */
    private var aiRecordLan = ""
    /**
     * 1 for a plain recording, 2 when setAIRecord starts during a call. It picks the file-name
     * prefix, the WearKit scene and the type sent with the device record state.
     */
    internal var aiRecordType = 1
    /**
     * Remembered from the last translateByVoice so stopTranslateByVoice knows whether to reset the
     * device record state.
     */
    private var translateFromDevice = false

    /**
     * Releases this instance. The aiKitManager probes and stoppers are set back to null so the
     * manager stops calling in, the intent timer is cancelled, and the translate token is
     * invalidated. Each audio source is stopped before its subscription is disposed, and the
     * dialogue audio route is reset.
     */
    fun destroy() {
        latestChatSessionId = null
        intentEndTimer?.dispose()
        intentEndTimer = null
        scheduleIntentEnd = null
        // After this, isCurrent is false for every earlier translateByVoice token, so late results
        // and errors of that session reach no sink.
        voiceTranslateSessionGate.invalidate()
        MyApplication.aiKitManager.setRecordStartPendingProbe(null)
        MyApplication.aiKitManager.setRecordForceStopper(null)
        MyApplication.aiKitManager.setChatForceStopper(null)
        MyApplication.aiKitManager.setRecordSessionProbes(null, null)
        MyApplication.aiKitManager.setFileAsrRunningProbe(null)
        MyApplication.aiKitManager.setAiFlowBusyProbe(null)
        activeStartGate = null
        connectionStateDisposable?.dispose()
        connectionStateDisposable = null
        authStateDisposable?.dispose()
        authStateDisposable = null
        providerStateDisposable?.dispose()
        providerStateDisposable = null
        aiProviderStateSink = null
        textTranslateDisposable?.dispose()
        textTranslateDisposable = null
        textSummaryDisposable?.dispose()
        textSummaryDisposable = null
        textTtsDisposable?.dispose()
        textTtsDisposable = null
        asrAudioSource?.stop()
        asrAudioSource = null
        asrDisposable?.dispose()
        asrDisposable = null
        fileAsrAudioSource?.stop()
        fileAsrAudioSource = null
        fileAsrDisposable?.dispose()
        fileAsrDisposable = null
        chatDisposable?.dispose()
        chatDisposable = null
        deviceAiRecordStateDisposable?.dispose()
        deviceAiRecordStateDisposable = null
        dialogueAudioRouteController.reset()
    }

    companion object {
        /**
         * One channel per FlutterEngine; destroy is given to the holder as its release callback.
         */
        private val instanceHolder = ScopedChannelInstance<StarBurstChannel, FlutterEngine>(
            onRelease = StarBurstChannel::destroy
        )

        fun getInstance(flutterEngine: FlutterEngine, context: Context): StarBurstChannel {
            return instanceHolder.get(flutterEngine) {
                StarBurstChannel(flutterEngine, context)
            }
        }

        fun clearInstance() {
            instanceHolder.clear()
        }

    }


    /**
     * The probes and stoppers below are lambdas over the fields, so every call sees the session as
     * it is at that moment. RxJava's lambda subscribers report isDisposed as true once they
     * complete or fail, so "isDisposed == false" means the flow is still running.
     */
    init {
        // Provider states go to Flutter on the main thread. With no listener the sink is null and
        // the value is dropped; a new listener gets the current state when it starts listening
        // instead.
        providerStateDisposable = MyApplication.aiKitManager.observeProviderState().observeOn(AndroidSchedulers.mainThread()).subscribe {
            aiProviderStateSink?.success(it)
        }
        // A false connection state disposes the running chat. There is no observeOn here, so this
        // runs on whatever thread the manager emits on.
        connectionStateDisposable = MyApplication.aiKitManager.observeConnectionState().subscribe {
            if (!it) {
                chatDisposable?.dispose()
                chatDisposable = null
            }
        }
        // The status is cached for getAuthResult and pushed to Flutter; status 1 also shows the
        // auth-failure toast.
        authStateDisposable = MyApplication.aiKitManager.observeAuthState().observeOn(AndroidSchedulers.mainThread()).subscribe {
            MyApplication.authStatus = it
            MyApplication.authResult?.success(it)
            if (it == 1) {
                Utils.showToast(context, "鉴权失败,请重新连接")
            }
        }
        // True while a phone-side recording is waiting for its stream to start.
        MyApplication.aiKitManager.setRecordStartPendingProbe {
            activeStartGate?.isPending == true
        }
        // Lets the manager end a live recording or voice translation from outside: the source is
        // stopped and the recognition is disposed.
        MyApplication.aiKitManager.setRecordForceStopper {
            asrAudioSource?.stop()
            asrAudioSource = null
            asrDisposable?.dispose()
            asrDisposable = null
        }
        MyApplication.aiKitManager.setChatForceStopper {
            chatDisposable?.dispose()
            chatDisposable = null
        }
        // running is true while the recognition subscription is live. hasAudioSource is true while
        // a source is held, even after its subscription has ended.
        MyApplication.aiKitManager.setRecordSessionProbes(
            running = { asrDisposable?.isDisposed == false },
            hasAudioSource = { asrAudioSource != null },
        )
        MyApplication.aiKitManager.setFileAsrRunningProbe {
            fileAsrDisposable?.isDisposed == false
        }
        // Busy while a chat, a live recording or voice translation, or a file recognition is still
        // running.
        MyApplication.aiKitManager.setAiFlowBusyProbe {
            chatDisposable?.isDisposed == false ||
                asrDisposable?.isDisposed == false ||
                fileAsrDisposable?.isDisposed == false
        }
    }

    /**
     * Starts or stops live recording with recognition and returns whether a start went ahead.
     * Stopping only stops the audio source. Starting stops any previous source with an error,
     * picks a new source and asks for the foreground service. Only after that does it dispose the
     * earlier recognition and subscribe a new one.
     */
    private fun handleAiRecord(aiKit: AiKit, abMateManager: ABMateManager?, start: Boolean, startGate: AiRecordStartGate? = null): Boolean {
        if (!start) {
            BajiAiLog.i("record_asr", "action=stop")
            asrAudioSource?.stop()
            asrAudioSource = null
            return true
        }

        asrAudioSource?.stop(IllegalStateException())
        // onStreamStarted reaches only the WearKit source; the AbMate and phone-recorder sources
        // take no such callback. doFinally terminates the gate whichever source is used.
        val audioSource = createRecordAudioSource(abMateManager, startGate?.let { gate -> { gate.onStreamStarted() } })
        // connected is false only for the AbMate source. doFinally uses it to choose between
        // dispatching device record state 0 and sending 2 on aiRecordState.
        val connected = audioSource !is AiAudioSourceAbMate
        asrAudioSource = audioSource
        // Given to startAIService while still empty and filled after subscribing, so a late
        // service failure disposes whatever recognition exists by then.
        val audioSubscription = SerialDisposable()
        // Captured so a late failure resets the device with the type this recording started with,
        // even if aiRecordType has changed since.
        val recordType = aiRecordType
        // requireMicrophone is true only for the phone recorder. isCurrentSession and the identity
        // check in onAsyncFailure both compare against asrAudioSource, so a failure that arrives
        // after another session has taken the field leaves that session alone.
        val startCommandIssued = startAIService(
            requireMicrophone = audioSource is AiAudioSourceRecorder,
            audioSource = audioSource,
            subscription = audioSubscription,
            onAsyncFailure = {
                abMateManager?.setAIRecordState(recordType, 0, {}, {})
                if (asrAudioSource === audioSource) asrAudioSource = null
            },
            isCurrentSession = { asrAudioSource === audioSource },
        )
        // For a failure here, startAIService has already stopped the source and disposed the
        // still-empty SerialDisposable. What remains is clearing the field, resetting the device
        // state and ending the start gate with an error.
        if (!startCommandIssued) {
            asrAudioSource = null
            abMateManager?.setAIRecordState(aiRecordType, 0, {}, {})
            startGate?.onTerminated(IllegalStateException("AI 前台服务启动失败"))
            return false
        }

        // Example: user id "42", type 1 and time 1234 give cacheDir/recordPcm/1_42_1234.wav. With
        // no user id the name is 1_1234.wav, and a call recording uses the prefix 2 instead.
        val mTime = System.currentTimeMillis()
        val userId = Utils.getUserId()
        val filePath = context.cacheDir.absolutePath + "/recordPcm" + "/" + when {
            userId.isNotEmpty() -> if (aiRecordType == 1) "1_${userId}_$mTime" else "2_${userId}_$mTime"
            else -> if (aiRecordType == 1) "1_${mTime}" else "2_$mTime"
        } + ".wav"
        BajiAiLog.i("record_asr", "action=start scene=RECORD")
        // The previous recognition, whether a recording or a voice translation, is disposed only
        // now, after the service start has been issued.
        asrDisposable?.dispose()
        val recordSubscription = aiKit.audio.asr(
            audioSource,
            AiAsrParams(aiRecordLan, null, true, false, filePath, false)
        ).observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(AiRecordStartConsumer(audioSource, startGate, connected, this))
            .doFinally {
                startGate?.onTerminated(IllegalStateException("AI record ended before device stream started"))
                if (connected) DeviceManager.dispatchDeviceAiRecordState(0)
                else aiRecordState?.success(2)
            }
            .subscribe(
                {
                    when (it) {
                        is AiAsrResult.OriginalText -> {
                            // Partial and complete texts both go out. Each carries the result's
                            // index as defindId, along with this session's language, start time,
                            // type and precomputed file path.
                            val aiRecordInfo = AIRecordInfo(it.isComplete, it.text, aiRecordLan, mTime, aiRecordType, filePath, defindId = it.index)
                            MyApplication.aiRecognize?.success(gson.toJson(aiRecordInfo))
                        }

                        is AiAsrResult.OriginalFile -> {
                            // The path comes from the result, not from the precomputed filePath.
                            val aiRecordInfo = buildAIRecordFileFinishInfo(
                                filePath = it.filePath,
                                recognizeLan = aiRecordLan,
                                startTime = mTime,
                                fileType = aiRecordType,
                            )
                            MyApplication.aiRecognize?.success(gson.toJson(aiRecordInfo))
                        }

                        is AiAsrResult.SpeakerResult -> {
                            // Speaker results are passed through as the raw JSON string.
                            MyApplication.speakerResultEvent?.success(it.json)
                        }

                        else -> {

                        }
                    }
                },
                {
                    // An AiOperationException also sends the terminal record, the same one the
                    // completion handler sends, so Flutter closes the recording the same way.
                    if (it is AiOperationException) {
                        val info = AIRecordInfo(true, "", "", 0, 1, "", true)
                        MyApplication.aiRecognize?.success(gson.toJson(info))
                    }
                    // Every error resets the device's record state and raises its code.
                    AiRecordErrorConsumer(abMateManager, this).accept(it)
                },
                {
                    // The terminal record on normal completion carries empty text, language and
                    // path, time 0 and type 1, not this session's values.
                    val aiRecordInfo = AIRecordInfo(true, "", "", 0, 1, "", true)
                    MyApplication.aiRecognize?.success(gson.toJson(aiRecordInfo))
                }
            )
        // The SerialDisposable and asrDisposable now hold the same subscription, so a late service
        // failure and a later dispose of the field both end the same recognition.
        audioSubscription.set(recordSubscription)
        asrDisposable = recordSubscription
        return true
    }

    /**
     * Picks the live-record source. It uses the AbMate device when a manager is passed, otherwise
     * a WearKit Opus session when the kit supports Opus, otherwise the phone recorder with PCM
     * debug on. The WearKit session is opened with CALL_RECORD for type 2 and RECORD otherwise,
     * and it accepts either scene as its target.
     */
    private fun createRecordAudioSource(
        abMateManager: ABMateManager?,
        onStreamStarted: (() -> Unit)? = null,
    ): AiAudioSource = if (abMateManager != null) {
        AiAudioSourceAbMate(context, abMateManager)
    } else if (MyApplication.aiKitManager.isSupportOpus()) {
        val audioScene = if (aiRecordType == 2) {
            WKSpeechSession.Scene.CALL_RECORD
        } else {
            WKSpeechSession.Scene.RECORD
        }
        AiAudioSourceWearKit(
            context = context,
            wearKit = MyApplication.wearKit,
            format = AiAudioFormat.OPUS(80),
            targetScenes = setOf(
                WKSpeechSession.Scene.RECORD,
                WKSpeechSession.Scene.CALL_RECORD,
            ),
            appCreateScene = audioScene,
            onUpstreamEnded = { _, _ -> DeviceManager.dispatchDeviceAiRecordState(0) },
            onStreamStarted = onStreamStarted,
        )
    } else {
        AiAudioSourceRecorder(context, pcmDebug = true)
    }

    /**
     * Dispatches each Flutter call by method name. Each handled branch returns right after
     * replying or after arranging a later reply.
     */
    fun registerMethod(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "startMultiAIChat") {
            // A blank or missing startupId becomes "untracked", which only labels log lines.
            val startupId = call.argument<String>("startupId")?.trim()?.takeIf { it.isNotEmpty() }
            val startupTag = startupId ?: "untracked"
            val callStartedAt = SystemClock.elapsedRealtime()
            Timber.tag("AIChatStartup").i("startupId=$startupTag stage=start_method result=started")
            val aiKit = MyApplication.aiKitManager.aiKit
            if (aiKit == null) {
                Timber.tag("AIChatStartup").i(
                    "startupId=$startupTag stage=start_method result=blocked reason=ai_kit_unavailable nativeElapsedMs=0"
                )
                result.error("AIKIT_UNAVAILABLE", "AiKit 尚未初始化", null)
                return
            }
            val abMateManager = MyApplication.abMateManager
            if (abMateManager == null) {
                Timber.tag("AIChatStartup").i(
                    "startupId=$startupTag stage=start_method result=blocked reason=abmate_manager_unavailable " +
                        "nativeElapsedMs=${SystemClock.elapsedRealtime() - callStartedAt}"
                )
                result.error("AIKIT_UNAVAILABLE", "ABMateManager 尚未初始化", null)
                return
            }
            // Whether the device has a CHAT speech session waiting. This decides the busy
            // rejection, whether a recording is preempted, and which audio source is used.
            val traitChatPending = SpeechSessionStore.hasPending(setOf(WKSpeechSession.Scene.CHAT))
            // Any occupant reported by WearKitChatBusy blocks the start with AI_BUSY.
            // recordRunning covers both live recording and voice translation, because they share
            // asrDisposable.
            val occupant = WearKitChatBusy.occupant(
                isDeviceSupport = MyApplication.aiKitManager.isDeviceAbMateSDK(),
                askRunning = MyApplication.aiKitManager.askFlowManager.isRunning,
                translateRunning = MyApplication.aiKitManager.translateFlowManager.isRunning,
                dialRunning = MyApplication.aiKitManager.dialFlowManager.isRunning,
                recordRunning = asrDisposable?.isDisposed == false,
                traitChatPending = traitChatPending,
            )
            if (occupant != null) {
                BajiAiLog.w(
                    "start_chat",
                    "busy occupant=$occupant pendingChat=$traitChatPending startupId=$startupTag",
                )
                // A waiting device chat is rejected rather than left pending when this start is
                // refused.
                if (traitChatPending) DeviceManager.rejectPendingAIChat()
                result.error("AI_BUSY", "AI $occupant is running", null)
                return
            }
            // When a device CHAT is waiting and a recording subscription is still live at this
            // point, the recording is preempted by disposing its subscription.
            if (traitChatPending && asrDisposable?.isDisposed == false) {
                BajiAiLog.i("start_chat", "preempt record for pending CHAT startupId=$startupTag")
                asrDisposable?.dispose()
                asrDisposable = null
            }
            if (chatDisposable != null) {
                Timber.tag("AIChatStartup").i(
                    "startupId=$startupTag stage=start_method result=replaced_previous_session " +
                        "nativeElapsedMs=${SystemClock.elapsedRealtime() - callStartedAt}"
                )
            }
            // Disposing the previous chat runs its doFinally now, before the new timer is stored.
            // That cleanup therefore clears only its own timer and its own handler posts.
            chatDisposable?.dispose()
            chatDisposable = null
            val sessionId = UUID.randomUUID().toString().also { latestChatSessionId = it }
            // multiMode and isSupportEcho default to true when Flutter omits them.
            val multiMode = call.argument<Boolean>("multiMode") ?: true
            val isSupportEcho = call.argument<Boolean>("isSupportEcho") ?: true
            val isEyeEar = MyApplication.aiKitManager.getAiKitType() == AiKitManager.AiKitType.EYE_EAR
            val language = AiChatLanguageSelector.selectStartLanguage(
                isEyeEar = isEyeEar,
                eyeEarLanguage = call.argument<String>("language"),
                fireLanguageProvider = { Utils.chatLanguage },
            )
            val isSupportOpus = MyApplication.aiKitManager.isSupportOpus()
            val continuousChat = Utils.continuousChatStatus
            // Break-voice muting also requires continuous chat; the same flag is passed as
            // vadEnabled.
            val ttsMuteEnabled = Utils.breakVoiceStatus && continuousChat
            // One gate per chat, shared by the audio source's mute lambda, the answer watchdog,
            // the intent timer and the result consumer.
            val turnGate = AiChatTurnGate(continuousChat, ttsMuteEnabled)
            // Source choice, traced: Opus with the AbMate SDK gives the AbMate device source. No
            // Opus, with either the AbMate SDK or no waiting device CHAT, gives the phone
            // microphone. What is left (Opus without the AbMate SDK, or no Opus with a waiting
            // device CHAT) gives a WearKit CHAT session in Opus or PCM. The Opus paths also set
            // the chat state to 2, and the second element names the source in logs.
            val (audioSource, audioSourceName) = if (isSupportOpus && MyApplication.aiKitManager.isDeviceAbMateSDK()) {
                setAIChatState(2)
                AiAudioSourceAbMate(context, abMateManager, startupId, callStartedAt, true) { turnGate.muted } to "device_opus_abmate"
            } else if (!isSupportOpus && (MyApplication.aiKitManager.isDeviceAbMateSDK() ||
                    !SpeechSessionStore.hasPending(setOf(WKSpeechSession.Scene.CHAT)))
            ) {
                AiAudioSourceRecorder(context = context, pcmDebug = true) to "phone_pcm"
            } else {
                if (isSupportOpus) {
                    setAIChatState(2)
                }
                val wearKitFormat = if (isSupportOpus) AiAudioFormat.OPUS(80) else AiAudioFormat.PCM
                // Like the AbMate source, the WearKit source reads turnGate.muted through a
                // lambda, so each check sees the gate's current state. When its upstream ends,
                // DeviceManager is told the chat session ended.
                AiAudioSourceWearKit(
                    context,
                    MyApplication.wearKit,
                    wearKitFormat,
                    setOf(WKSpeechSession.Scene.CHAT),
                    WKSpeechSession.Scene.CHAT,
                    onUpstreamEnded = { _, _ -> DeviceManager.notifyAIChatSessionEnded() },
                    muteUpstream = { turnGate.muted },
                ) to if (isSupportOpus) "device_opus_wearkit" else "device_pcm_wearkit"
            }
            // isCurrentSession holds only once chatDisposable has been set to this subscription
            // and not replaced, so a late service failure for a superseded chat is ignored. No
            // onAsyncFailure is passed for chat.
            val audioSubscription = SerialDisposable()
            val usesPhoneMicrophone = audioSource is AiAudioSourceRecorder
            val startCommandIssued = startAIService(
                requireMicrophone = usesPhoneMicrophone,
                audioSource = audioSource,
                subscription = audioSubscription,
                isCurrentSession = { chatDisposable === audioSubscription.get() },
            )
            // startAIService has already stopped the source at this point; only the error reply is
            // left.
            if (!startCommandIssued) {
                result.error("AI_SERVICE_START_FAILED", "AI 前台服务启动失败", null)
                return
            }
            Timber.tag("AIChatStartup").i(
                "startupId=$startupTag stage=audio_source_select result=success source=$audioSourceName " +
                    "nativeElapsedMs=${SystemClock.elapsedRealtime() - callStartedAt}"
            )
            if (!MyApplication.aiKitManager.isDeviceAbMateSDK()) {
                BajiAiLog.i(
                    "start_chat",
                    "source=$audioSourceName vad=$ttsMuteEnabled " +
                        "multiMode=$multiMode echo=$isSupportEcho continuous=$continuousChat " +
                        "locale=$language startupId=$startupTag",
                )
            }
            val photoSource = AiPhotoSourceAbMate(context, abMateManager)
            // Set while a photo.understand request waits for its photo; the answer watchdog then
            // keeps waiting.
            val photoUnderstandInFlight = Ref.BooleanRef()
            // Each chat gets a Handler of its own, so removeCallbacksAndMessages(null) in
            // doFinally drops only this chat's watchdog and timer posts, not other main-thread
            // work.
            val mainHandler = Handler(Looper.getMainLooper())
            // Pritezo kits close the round by ending input, which keeps the session open. Other
            // kits have no such call, so the whole chat is disposed.
            val finishSingleRound: () -> Unit = {
                val currentKit = MyApplication.aiKitManager.aiKit
                if (currentKit is PritezoKit) {
                    currentKit.finishInput()
                } else {
                    chatDisposable?.dispose()
                    chatDisposable = null
                }
            }
            // This is a 10 s answer watchdog. It is armed and cleared by applyGate and, when it
            // fires, lets the turn gate decide whether the round ends.
            val singleRoundTimeout = SingleRoundAnswerTimeoutRunnable(
                turnGate, photoUnderstandInFlight, startupTag, mainHandler, finishSingleRound,
            )
            // The intent-end timer exists only on a StarBurstKit. Its post hook returns a
            // canceller that removes exactly the runnable it posted.
            val timer = if (aiKit is StarBurstKit) AiChatIntentEndTimer(
                sessionId = sessionId,
                post = { delayMs, action ->
                    val runnable = Runnable { action() }
                    mainHandler.postDelayed(runnable, delayMs)
                    ({ mainHandler.removeCallbacks(runnable) })
                },
                onGraceElapsed = {
                    Timber.tag("AIChatIntentEnd").i("sessionId=$sessionId stage=grace_elapsed")
                    if (continuousChat) {
                        applyGate(
                            startupTag,
                            mainHandler,
                            finishSingleRound,
                            turnGate.onTtsPlayComplete(false),
                            reason = "intent_grace_elapsed",
                            runnable = singleRoundTimeout,
                        )
                    }
                },
                onEnd = {
                    Timber.tag("AIChatIntentEnd").i("sessionId=$sessionId stage=timer_end reason=intent_idle_timeout")
                    finishSingleRound()
                },
            ) else null
            intentEndTimer = timer
            // On "scheduled", the answer watchdog is removed so only the intent timer drives the
            // end of the round, and a failed photo request clears photoUnderstandInFlight. Every
            // outcome, including "scheduled", is returned to Flutter unchanged.
            scheduleIntentEnd = timer?.let { intentTimer ->
                { scheduledSessionId: String, requestId: String, graceMs: Int, isSuccess: Boolean ->
                    val outcome = intentTimer.schedule(scheduledSessionId, requestId, graceMs, isSuccess)
                    Timber.tag("AIChatIntentEnd").i(
                        "sessionId=$scheduledSessionId requestId=$requestId graceMs=$graceMs stage=schedule result=$outcome"
                    )
                    if (outcome == "scheduled") {
                        mainHandler.removeCallbacks(singleRoundTimeout)
                        if (!isSuccess && intentTimer.isPhotoRequest(requestId)) photoUnderstandInFlight.element = false
                    }
                    outcome
                }
            }
            // The location is read from the manager when the chat starts; voiceId is passed only
            // for the EyeEar kit.
            val chatSubscription = aiKit.chat
                .chat(
                    audioSource = audioSource,
                    photoSource = photoSource,
                    locale = language,
                    vadEnabled = ttsMuteEnabled,
                    multiModeEnabled = multiMode,
                    isSupportEcho = isSupportEcho,
                    location = MyApplication.aiKitManager.aiChatLocation,
                    voiceId = if (isEyeEar) call.argument<String>("voiceId") else null,
                )
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    if (timer != null) {
                        Timber.tag("AIChatIntentEnd").i("sessionId=$sessionId stage=cancel reason=session_dispose")
                    }
                    timer?.dispose()
                    // The fields are cleared only if they still hold this chat's timer, so an old
                    // session that ends late cannot wipe a newer chat's timer.
                    if (intentEndTimer === timer) {
                        intentEndTimer = null
                        scheduleIntentEnd = null
                    }
                    mainHandler.removeCallbacksAndMessages(null)
                    Timber.tag("AIChatStartup").i(
                        "startupId=$startupTag stage=chat_session result=finished " +
                            "nativeElapsedMs=${SystemClock.elapsedRealtime() - callStartedAt}"
                    )
                    // The device repository gets chat state 3, and the local chat state returns to
                    // 0.
                    MyApplication.abMateManager?.repository?.postAIChatState(3)
                    setAIChatState(0)
                }
                .subscribe(
                    AiChatResultConsumer(
                        startupTag, callStartedAt, timer, continuousChat, turnGate, singleRoundTimeout, sessionId,
                        this, photoUnderstandInFlight, isEyeEar, mainHandler, finishSingleRound, audioSubscription,
                    ),
                    AiChatResultErrorConsumer(startupTag, callStartedAt),
                )
            // Filling the SerialDisposable and then chatDisposable makes isCurrentSession true
            // from here on.
            audioSubscription.set(chatSubscription)
            chatDisposable = chatSubscription
            Timber.tag("AIChatStartup").i(
                "startupId=$startupTag stage=start_method result=subscribed ready=false " +
                    "nativeElapsedMs=${SystemClock.elapsedRealtime() - callStartedAt}"
            )
            // Success is sent once the subscription exists, before the chat is ready, as
            // ready=false in the log marks.
            result.success(null)
            return
        }
        // The kit is read once, so the cast in finishPritezoInput runs only when that same object
        // is a PritezoKit.
        if (call.method == "stopMultiAIChat") {
            val aiKit = MyApplication.aiKitManager.aiKit
            stopMultiAIChatSession(
                rejectPendingDeviceChat = DeviceManager::rejectPendingAIChat,
                isPritezoKit = aiKit is PritezoKit,
                finishPritezoInput = { (aiKit as PritezoKit).finishInput() },
                disposeChat = {
                    chatDisposable?.dispose()
                    chatDisposable = null
                },
            )
            result.success(null)
            return
        }

        if (call.method == "aiServiceIsRunning") {
            result.success(AIService.isRunning())
            return
        }

        // A false return gets an error reply at once; otherwise the reply waits for the receiver's
        // onStartResult. No audio source or subscription is involved here.
        if (call.method == "startAIService") {
            val started = startAIService(onStartResult = { if (it) result.success(null) else result.error("AI_SERVICE_START_FAILED", "AI 前台服务启动失败", null) })
            if (!started) result.error("AI_SERVICE_START_FAILED", "AI 前台服务启动失败", null)
            return
        }

        // Read once for the remaining methods; each branch below that uses this value checks it
        // for null first.
        val aiKit = MyApplication.aiKitManager.aiKit
        if (call.method == "getAiKitType") {
            result.success(MyApplication.aiKitManager.getAiKitType().ordinal)
            return
        }
        // parseAiChatLocationUpdate uses the two coordinates to decide whether to clear, replace
        // or reject the location; a rejected pair leaves the stored location as it was.
        if (call.method == "setAIChatLocation") {
            val requestedLocation = parseAiChatLocationUpdate(
                latitude = call.argument<Double>("locationLatitude"),
                longitude = call.argument<Double>("locationLongitude"),
            )
            when (requestedLocation) {
                AiChatLocationUpdateRequest.Clear -> {
                    MyApplication.aiKitManager.updateAiChatLocation(null)
                    result.success(true)
                }

                is AiChatLocationUpdateRequest.Update -> {
                    MyApplication.aiKitManager.updateAiChatLocation(requestedLocation.location)
                    result.success(true)
                }

                AiChatLocationUpdateRequest.Invalid -> {
                    result.error("INVALID_ARGUMENTS", "Invalid AI chat location coordinates", null)
                }
            }
            return
        }
        if (call.method == "setEyeEarTestEnvironment") {
            val isTestEnvironment = call.argument<Boolean>("isTestEnvironment")
            if (isTestEnvironment == null) {
                result.error("INVALID_ARGUMENT", "isTestEnvironment 不能为空", null)
                return
            }
            EyeEarKit.setTestEnvironment(isTestEnvironment)
            result.success(null)
            return
        }
        if (call.method == "getEyeEarAIChatLanguageCodes") {
            result.success(EyeEarKit.getAIChatLanguageCodes())
            return
        }
        // graceMs must be exactly 0 or 5000, so 3000 or a missing value gets INVALID_ARGUMENTS,
        // which also means graceMs is non-null at the !! below. With no StarBurst chat running,
        // scheduleIntentEnd is null and the reply is "inactive".
        if (call.method == "scheduleAIChatIntentEnd") {
            val sessionId = call.argument<String>("sessionId")
            val requestId = call.argument<String>("requestId")
            val graceMs = call.argument<Int>("ttsGraceMs")
            val isSuccess = call.argument<Boolean>("isSuccess")
            if (sessionId.isNullOrBlank() || requestId.isNullOrBlank() || graceMs !in listOf(0, 5000) || isSuccess == null) {
                result.error("INVALID_ARGUMENTS", "无效的意图结束参数", null)
                return
            }
            result.success(scheduleIntentEnd?.invoke(sessionId, requestId, graceMs!!, isSuccess) ?: "inactive")
            return
        }
        // Only an EyeEarKit can play the reply. Any other kit, or a blank requestId, gets false;
        // text defaults to "" and lang to "zh-CN".
        if (call.method == "playAIChatIntentReply") {
            val sdk = MyApplication.aiKitManager.aiKit
            if (sdk !is EyeEarKit) {
                result.success(false)
                return
            }
            val requestId = call.argument<String>("requestId")
            if (requestId.isNullOrBlank()) {
                result.success(false)
                return
            }
            result.success(
                sdk.playIntentReply(
                    requestId = requestId,
                    text = call.argument<String>("text") ?: "",
                    lang = call.argument<String>("lang") ?: "zh-CN",
                    voiceId = call.argument<String>("voiceId"),
                )
            )
            return
        }
        // Interrupted files are repaired before the reply, and the same list string is returned
        // unchanged.
        if (call.method == "getAIRecordFileList") {
            val recordFileList = MyApplication.abMateManager?.getAIRecordFileList()
            repairInterruptedRecordFiles(recordFileList)
            result.success(recordFileList)
            return
        }
        if (call.method == "isInCall") {
            result.success(CallUtils.isInCall(context))
            return
        }
        if (call.method == "setProjectId") {
            val projectId = call.argument<String>("projectId")
            val customPrompt = call.argument<String>("customPrompt")
            val startupId = call.argument<String>("startupId")?.trim()?.takeIf { it.isNotEmpty() }
            val startupTag = startupId ?: "untracked"
            val startedAt = SystemClock.elapsedRealtime()
            Timber.tag("AIChatStartup").i(
                "startupId=$startupTag stage=set_project_method result=started customPromptLength=${customPrompt?.length ?: 0}"
            )
            // Only the first onApplied call answers Flutter, and that reply is posted to the main
            // thread, where Flutter method results are answered.
            val replied = AtomicBoolean(false)
            setAiProjectId(projectId, customPrompt, startupId) {
                if (replied.compareAndSet(false, true)) {
                    Timber.tag("AIChatStartup").i(
                        "startupId=$startupTag stage=set_project_method result=replied " +
                            "nativeOutcome=see_ai_project_apply_native stageMs=${SystemClock.elapsedRealtime() - startedAt}"
                    )
                    AndroidSchedulers.mainThread().scheduleDirect { result.success(null) }
                }
            }
            return
        }
        // Disposing stops further updates; the summary sink gets no final event, and the same
        // holds for translation below.
        if (call.method == "cancleSummary") {
            textSummaryDisposable?.dispose()
            textSummaryDisposable = null
            result.success(null)
            return
        }
        if (call.method == "cancleTranslate") {
            textTranslateDisposable?.dispose()
            textTranslateDisposable = null
            result.success(null)
            return
        }
        when (call.method) {
            "setAiChatPcmDebugEnable" -> {
                val enabled = parseAiChatPcmDebugEnabled(call.arguments)
                if (enabled == null) {
                    result.error("INVALID_ARGUMENT", "enabled 不能为空", null)
                    return
                }
                AiChatPcmDebugConfig.setEnabled(enabled)
                result.success(null)
                return
            }

            "setAiChatEnergyGate" -> {
                // openDbfs may arrive as any Number; for example, a Dart int -40 becomes -40.0f.
                // Both values are written to AiKit's shared settings.
                val arguments = call.arguments as? Map<*, *>
                val enabled = arguments?.get("enabled") as? Boolean
                val openDbfs = (arguments?.get("openDbfs") as? Number)?.toFloat()
                if (enabled == null || openDbfs == null) {
                    result.error("INVALID_ARGUMENT", "enabled/openDbfs 不能为空", null)
                    return
                }
                AiKit.CHAT_ENERGY_GATE_ENABLED = enabled
                AiKit.CHAT_ENERGY_GATE_OPEN_DBFS = openDbfs
                result.success(null)
                return
            }
        }
        if (call.method == "sendAIChatText") {
            // Text is trimmed first, so whitespace-only text is rejected; the reply is whatever
            // the manager's send returns.
            val text = call.argument<String>("text")?.trim().orEmpty()
            if (text.isEmpty()) {
                result.error("INVALID_ARGUMENTS", "AI chat text must not be blank", null)
                return
            }
            result.success(MyApplication.aiKitManager.sendAiChatText(text))
            return
        }
        // Only the audio source is stopped here; when the session came from the device, the device
        // record state is reset first.
        if (call.method == "stopTranslateByVoice") {
            voiceTranslateSessionGate.stop()
            if (translateFromDevice) {
                MyApplication.abMateManager?.setAIRecordState(1, 0, {}, {})
            }
            asrAudioSource?.stop()
            asrAudioSource = null
            result.success(null)
            return
        }
        // A blank lang becomes "zh-CN" and a blank voiceId becomes a fixed voice. Audio arrives
        // later on createTTSResult as {"msg":"success","resp":{"data":<base64>}}, so the method
        // itself answers at once.
        if (call.method == "createTTS") {
            if (aiKit == null) {
                result.error("AIKIT_UNAVAILABLE", "AiKit 尚未初始化", null)
                return
            }
            val text = call.argument<String>("text")
            if (text.isNullOrEmpty()) {
                result.error("INVALID_ARGUMENT", "createTTS text 不能为空", null)
                return
            }
            val lang = call.argument<String>("lang")?.takeIf { it.isNotBlank() } ?: "zh-CN"
            val voiceId = call.argument<String>("voiceId")?.takeIf { it.isNotBlank() }
                ?: "zh_female_vv_uranus_bigtts"
            textTtsDisposable?.dispose()
            textTtsDisposable = aiKit.text
                .tts(text, lang, voiceId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        val json = JSONObject()
                        json.put("msg", "success")
                        json.put("resp", JSONObject().put("data", it.base64))
                        createTTSResultEvent?.success(json.toString())
                    },
                    {
                        createTTSResultEvent?.error("ERROR", "Error tts", it.message)
                    }
                )
            result.success(null)
            return
        }
        if (call.method == "updateLocationSendPing") {
            MyApplication.aiKitManager.updateLocationSendPing()
            result.success(null)
            return
        }
        if (call.method == "setAgent") {
            result.success(null)
            return
        }

        // A missing agentId or voiceId throws at the !! and lands in the catch, which answers
        // false. The replied flag keeps the callback and the catch from both answering.
        if (call.method == "setAgentVoice") {
            val agentId = call.argument<String>("agentId")
            val voiceId = call.argument<String>("voiceId")
            val startupId = call.argument<String>("startupId")?.trim()?.takeIf { it.isNotEmpty() }
            val startupTag = startupId ?: "untracked"
            val startedAt = SystemClock.elapsedRealtime()
            Timber.tag("AIChatStartup").i(
                "startupId=$startupTag stage=set_agent_voice_method result=started"
            )
            val replied = AtomicBoolean(false)
            try {
                Utils.setAgentVoice(agentId!!, voiceId!!, startupId) { success ->
                    if (replied.compareAndSet(false, true)) {
                        Timber.tag("AIChatStartup").i(
                            "startupId=$startupTag stage=set_agent_voice_method result=${
                                if (success) "success" else "failed"
                            } stageMs=${SystemClock.elapsedRealtime() - startedAt}"
                        )
                        result.success(success)
                    } else {
                        Log.w("setAgentVoice", "回调被多次触发，已忽略重复调用")
                    }
                }
            } catch (e: Throwable) {
                if (replied.compareAndSet(false, true)) {
                    Timber.tag("AIChatStartup").w(
                        e,
                        "startupId=$startupTag stage=set_agent_voice_method result=failed reason=native_error " +
                            "stageMs=${SystemClock.elapsedRealtime() - startedAt}"
                    )
                    result.success(false)
                }
            }
            return
        }
        if (call.method == "updateAIProvider") {
            val provider = call.argument<String>("provider")
            val macAddress = call.argument<String?>("macAddress") ?: ""
            MyApplication.aiKitManager.updateAiProvider(provider, macAddress)
            result.success(true)
            return
        }
        if (call.method == "updateAIDialSupported") {
            val supported = call.argument<Boolean>("supported")
            MyApplication.aiKitManager.updateAiDialSupported(supported)
            result.success(true)
            return
        }
        if (call.method == "setConfig") {
            val ppe = call.argument<String>("ppe")
            val env = call.argument<String>("env")
            val testEnv = HashMap<String, String>()
            testEnv["x-use-ppe"] = ppe!!
            testEnv["x-tt-env"] = env!!
            Timber.tag("currentEnv---").d("$ppe----$env")
            StarBurstSdk.getInstance().startDebugWithConfig(testEnv)
            result.success(null)
            return
        }
        if (call.method == "getAuthResult") {
            result.success(MyApplication.authStatus)
            return
        }

        if (call.method == "setAIRecord") {
            // A missing state counts as 0, which stops recording.
            val state = call.argument<Int>("state")
            setAIRecord(state ?: 0, result)
            return
        }
        if (call.method == "rejectDeviceRecord") {
            result.success(DeviceManager.rejectDeviceRecord())
            return
        }

        if (call.method == "translateByText") {
            if (aiKit == null) {
                result.error("AIKIT_UNAVAILABLE", "AiKit 尚未初始化", null)
                return
            }
            val text = call.argument<String>("text")
            val from = call.argument<String>("fromLan")
            val to = call.argument<String>("targetLan")
            if (text.isNullOrEmpty() || from.isNullOrEmpty() || to.isNullOrEmpty()) {
                result.error("INVALID_ARGUMENT", "translateByText 参数不能为空", null)
                return
            }
            textTranslateDisposable?.dispose()
            textTranslateDisposable = aiKit.text.translate(text, from, to)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // Translation-only records carry no original text and use index 0.
                        val record = AIRecord(false, "", it.isComplete, it.text, 0)
                        val recordJson = gson.toJson(record)
                        aiTranslate?.success(recordJson)
                    },
                    {
                        aiTranslate?.error("ERROR", "Error translate", it.message)
                    }
                )
            result.success(null)
            return
        }

        if (call.method == "translateByVoice") {
            if (aiKit == null) {
                result.error("AIKIT_UNAVAILABLE", "AiKit 尚未初始化", null)
                return
            }
            val abMateManager = MyApplication.abMateManager
            if (abMateManager == null) {
                result.error("AIKIT_UNAVAILABLE", "AiKit 尚未初始化", null)
                return
            }
            // Kept in a field so stopTranslateByVoice and the failure paths know whether the
            // device record state needs a reset.
            translateFromDevice = call.argument<Boolean>("isFromDevice") ?: false
            val from = call.argument<String>("fromLan")
            val to = call.argument<String>("targetLan")
            val type = call.argument<Int>("type")
            if (from.isNullOrEmpty() || to.isNullOrEmpty()) {
                result.error("INVALID_ARGUMENT", "translateByVoice 参数不能为空", null)
                return
            }
            // A new token. Every callback below compares it with the gate, so output from a
            // replaced or invalidated session is dropped.
            val translateSessionToken = voiceTranslateSessionGate.start()
            // For type 1, these lists gather complete segments until the file result arrives; they
            // are then sent and cleared.
            val asrResultList = arrayListOf<AsrInfo>()
            val translateResultList = arrayListOf<TranslateInfo>()
            val startTime = System.currentTimeMillis()
            //停其他的
            asrAudioSource?.stop(IllegalStateException())
            // A device session sets device record state 1 before the AbMate source is created;
            // otherwise the phone recorder is used without PCM debug.
            val audioSource = if (translateFromDevice) {
                abMateManager.setAIRecordState(1, 1, {}, {})
                AiAudioSourceAbMate(context, abMateManager)
            } else {
                AiAudioSourceRecorder(context, pcmDebug = false)
            }
            asrAudioSource = audioSource
            val audioSubscription = SerialDisposable()
            // Unlike the record path, Flutter's reply waits for onStartResult. onAsyncFailure acts
            // only while this token is current, and it clears asrAudioSource only if the field
            // still holds this source.
            val startCommandIssued = startAIService(
                requireMicrophone = audioSource is AiAudioSourceRecorder,
                audioSource = audioSource,
                subscription = audioSubscription,
                isCurrentSession = { asrAudioSource === audioSource },
                onAsyncFailure = {
                    if (voiceTranslateSessionGate.isCurrent(translateSessionToken)) {
                        voiceTranslateSessionGate.stop()
                        if (translateFromDevice) {
                            abMateManager.setAIRecordState(1, 0, {}, {})
                        }
                        if (asrAudioSource === audioSource) {
                            asrAudioSource = null
                        }
                    }
                },
                onStartResult = { serviceReady ->
                    if (serviceReady) {
                        result.success(null)
                    } else {
                        result.error("AI_SERVICE_START_FAILED", "AI 前台服务启动失败", null)
                    }
                },
            )
            // Synchronous failure: startAIService has already stopped the source. The field and
            // device state are reset here, and Flutter gets the error directly.
            if (!startCommandIssued) {
                voiceTranslateSessionGate.stop()
                asrAudioSource = null
                if (translateFromDevice) {
                    abMateManager.setAIRecordState(1, 0, {}, {})
                }
                result.error("AI_SERVICE_START_FAILED", "AI 前台服务启动失败", null)
                return
            }
            asrDisposable?.dispose()
            val translateSubscription = aiKit.audio.asr(
                audioSource,
                AiAsrParams(from, to, true, true),
            ).observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // Results from a session whose token is no longer current are dropped
                        // before any sink sees them.
                        if (!voiceTranslateSessionGate.isCurrent(translateSessionToken)) {
                            return@subscribe
                        }
                        when (it) {
                            is AiAsrResult.OriginalText -> {
                                // Only complete texts enter the list; both partial and complete
                                // texts go to the aiRecord sink.
                                if (type == 1) {
                                    if (it.isComplete)
                                        asrResultList.add(AsrInfo(it.index, it.text))
                                }

                                val record = AIRecord(true, it.text, it.isComplete, "", it.index)
                                val recordJson = gson.toJson(record)
                                aiRecord?.success(recordJson)
                            }

                            is AiAsrResult.TranslateText -> {
                                if (type == 1) {
                                    if (it.isComplete)
                                        translateResultList.add(TranslateInfo(it.index, it.text))
                                }
                                val record = AIRecord(false, "", it.isComplete, it.text, it.index)
                                val recordJson = gson.toJson(record)
                                aiRecord?.success(recordJson)
                            }

                            is AiAsrResult.TranslateTts -> {
                                val ttsResult = TTSResult(it.base64, it.isComplete)
                                MyApplication.ttsDataEvent?.success(gson.toJson(ttsResult))
                            }

                            is AiAsrResult.OriginalFile -> {
                                if (type == 1) {
                                    val asrResult = gson.toJson(asrResultList)
                                    val translateResult = gson.toJson(translateResultList)
                                    val recordFilePath = it.filePath
                                    val aiSimFileInfo = AISimFileInfo(asrResult, translateResult, recordFilePath, from, to, startTime)
                                    MyApplication.translateFileInfoEvent?.success(gson.toJson(aiSimFileInfo))
                                }
                                asrResultList.clear()
                                translateResultList.clear()
                            }

                            is AiAsrResult.SpeakerResult -> {
                                MyApplication.speakerResultEvent?.success(it.json)
                            }
                        }
                    },
                    {
                        // Errors in a current session become a toast code: the errCode of an
                        // AiOperationException, otherwise Int.MIN_VALUE.
                        if (!voiceTranslateSessionGate.isCurrent(translateSessionToken)) return@subscribe
                        if (it is AiOperationException) {
                            MyApplication.toastErrorEvent?.success(it.errCode)
                        } else {
                            MyApplication.toastErrorEvent?.success(Int.MIN_VALUE)
                        }
                    },
                )
            audioSubscription.set(translateSubscription)
            asrDisposable = translateSubscription
            return
        }

        if (call.method == "translateBytextWithSplit") {
            if (aiKit == null) {
                result.error("AIKIT_UNAVAILABLE", "AiKit 尚未初始化", null)
                return
            }
            val text = call.argument<String>("text")
            val from = call.argument<String>("fromLan")
            // Here the target language is read from "toLan"; translateByText reads it from
            // "targetLan".
            val to = call.argument<String>("toLan")
            if (text.isNullOrEmpty() || from.isNullOrEmpty() || to.isNullOrEmpty()) {
                result.error("INVALID_ARGUMENT", "translateBytextWithSplit 参数不能为空", null)
                return
            }
            // The catch turns a synchronous failure during start into TRANSLATE_START_FAILED;
            // later errors go to the translate sink.
            try {
                textTranslateDisposable?.dispose()
                textTranslateDisposable = aiKit.text.translate(text, from, to)
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(
                        {
                            val aiRecordSummary = AIRecordSummary(it.isComplete, it.text)
                            translate?.success(gson.toJson(aiRecordSummary))
                        },
                        {
                            translate?.error("ERROR", "Error translate", it.message)
                        }
                    )
            } catch (e: Exception) {
                result.error("TRANSLATE_START_FAILED", e.message, null)
                return
            }
            result.success(null)
            return
        }

        if (call.method == "summary") {
            if (aiKit == null) {
                result.error("AIKIT_UNAVAILABLE", "AiKit 尚未初始化", null)
                return
            }
            val text = call.argument<String>("text")
            val lan = call.argument<String>("fromLan")
            if (text.isNullOrEmpty() || lan.isNullOrEmpty()) {
                result.error("INVALID_ARGUMENT", "summary 参数不能为空", null)
                return
            }
            try {
                textSummaryDisposable?.dispose()
                textSummaryDisposable = aiKit.text.summary(text, lan)
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(
                        {
                            val aiRecordSummary = AIRecordSummary(it.isComplete, it.text)
                            summary?.success(gson.toJson(aiRecordSummary))
                        },
                        {
                            summary?.error("ERROR", "Error summary", it.message)
                            // Summary errors also show a toast with the error message.
                            Utils.showToast(context, it.message)
                        }
                    )
            } catch (e: Exception) {
                result.error("SUMMARY_START_FAILED", e.message, null)
                return
            }
            result.success(null)
            return
        }

        if (call.method == "configureDialogueAudioOutput") {
            val playInGlasses = call.argument<Boolean>("playInGlasses")
            if (playInGlasses == null) {
                result.error("INVALID_ARGUMENT", "playInGlasses 不能为空", null)
                return
            }
            Timber.tag("DialogueAudioRoute").i("configure playInGlasses=%s", playInGlasses)
            // The reply is the controller's own result for the chosen route.
            result.success(
                if (playInGlasses) dialogueAudioRouteController.routeToGlasses()
                else dialogueAudioRouteController.routeToSpeaker()
            )
            return
        }

        if (call.method == "resetDialogueAudioOutput") {
            dialogueAudioRouteController.reset()
            result.success(null)
            return
        }

        if (call.method == "setAIRecordLanguage") {
            val fromLanCode = call.argument<String>("fromLan")
            aiRecordLan = fromLanCode ?: ""
            result.success(null)
            return
        }

        if (call.method == "startFileAsr") {
            if (aiKit == null) {
                result.error("AIKIT_UNAVAILABLE", "AiKit 尚未初始化", null)
                return
            }
            val filePath = call.argument<String>("filePath")
            val language = call.argument<String>("lan")
            if (filePath.isNullOrEmpty() || language.isNullOrEmpty()) {
                result.error("INVALID_ARGUMENT", "startFileAsr 参数不能为空", null)
                return
            }
            //停其他的
            asrAudioSource?.stop(IllegalStateException())
            asrAudioSource = null
            asrDisposable?.dispose()
            asrDisposable = null

            fileAsrAudioSource?.stop(IllegalStateException())
            fileAsrAudioSource = null

            fileAsrDisposable?.dispose()
            fileAsrDisposable = null

            // The format follows the extension, case-sensitively: "a.wav" or "a.pcm" is read as
            // PCM, while "a.opus" or "a.WAV" is read as Opus.
            val audioFormat = if (filePath.endsWith(".pcm") || filePath.endsWith(".wav")) {
                AiAudioFormat.PCM
            } else {
                AiAudioFormat.OPUS(80)
            }
            val audioSource = AiAudioSourceFile(
                context = context,
                format = audioFormat,
                file = File(filePath)
            )
            fileAsrAudioSource = audioSource
            // No foreground service is requested here. Partial texts carry their index as
            // defindId, errors only show a toast, and completion sends a finished AIRecordSummary
            // with empty text.
            fileAsrDisposable = aiKit.audio.asr(
                audioSource,
                AiAsrParams(language, null, false, false)
            ).observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        when (it) {
                            is AiAsrResult.OriginalText -> {
                                val summaryInfo = AIRecordSummary(it.isComplete, it.text, defindId = it.index)
                                MyApplication.aiRecognize?.success(gson.toJson(summaryInfo))
                            }

                            is AiAsrResult.SpeakerResult -> {
                                MyApplication.speakerResultEvent?.success(it.json)
                            }

                            else -> {

                            }
                        }
                    },
                    {
                        Utils.showToast(context, aiFileAsrErrorMessage(it))
                    },
                    {
                        val aiRecordInfo = AIRecordSummary(true, "", true)
                        MyApplication.aiRecognize?.success(gson.toJson(aiRecordInfo))
                    }
                )
            result.success(null)
            return
        }

        if (call.method == "stopFileAsr") {
            fileAsrAudioSource?.stop()
            fileAsrAudioSource = null
            fileAsrDisposable?.dispose()
            fileAsrDisposable = null
            result.success(null)
            return
        }

        if (call.method == "resetAIChatAfterCall") {
            // Only the AbMate SDK path resends chat state 0 to the device; the call succeeds
            // either way.
            if (MyApplication.aiKitManager.isDeviceAbMateSDK()) {
                Timber.tag("GlobalAiChatService").i("call ended after AI interruption, resend device AI state reset")
                MyApplication.abMateManager?.sendAIChatState(0)
            }
            result.success(null)
            return
        }
    }

    /**
     * The list is a JSON array of paths. Each file is passed to interruptedWavRecovery, and
     * malformed JSON is only logged.
     */
    private fun repairInterruptedRecordFiles(recordFileList: String?) {
        if (recordFileList.isNullOrBlank()) return
        try {
            val recordFilePaths = gson.fromJson(recordFileList, Array<String>::class.java)
            recordFilePaths?.forEach { recordFilePath ->
                if (MyApplication.interruptedWavRecovery.repair(File(recordFilePath))) {
                    Log.i("StarBurstChannel", "已修复中断录音文件: $recordFilePath")
                }
            }
        } catch (e: Exception) {
            Timber.tag("StarBurstChannel").w(e, "解析录音文件列表失败")
        }
    }

    /**
     * State 1 starts recording; any other value stops it. On the AbMate SDK, a start waits for the
     * device to accept state 1 and then answers with handleAiRecord's result, or false if the
     * device rejects. Without it, the reply comes from the start gate's callback on the main
     * thread, not from handleAiRecord's return value. A stop resets the device state, stops the
     * source and answers true.
     */
    private fun setAIRecord(state: Int, result: MethodChannel.Result) {
        val aiKit = MyApplication.aiKitManager.aiKit
        if (aiKit == null) {
            Timber.tag("StarBurstChannel").w("setAIRecord rejected, aiKit is null")
            result.success(false)
            return
        }

        val abMateManager = if (MyApplication.aiKitManager.isDeviceAbMateSDK()) MyApplication.abMateManager else null
        if (state == 1) {
            // An active call makes this a type 2 recording.
            aiRecordType = if (CallUtils.isInCall(context)) 2 else 1
            if (abMateManager != null) {
                abMateManager.setAIRecordState(aiRecordType, 1, fun() {
                    result.success(handleAiRecord(aiKit, abMateManager, true))
                }, fun() {
                    result.success(false)
                })
                return
            }
            // The gate answers Flutter once the start settles. On a failed service start,
            // handleAiRecord also ends the gate with an error.
            activeStartGate = AiRecordStartGate { startResult ->
                AndroidSchedulers.mainThread().scheduleDirect { result.success(startResult.isSuccess) }
            }
            handleAiRecord(aiKit, null, true, activeStartGate)
        } else {
            abMateManager?.setAIRecordState(aiRecordType, 0, {}, { })
            handleAiRecord(aiKit, abMateManager, false)
            result.success(true)
        }
    }

    /**
     * Each stream handler stores its sink when Flutter starts listening; the emitting code reads
     * these fields at send time.
     */
    fun registerChannel() {
        EventChannel(flutterEngine.dartExecutor, stateAIChat).setStreamHandler(AiChatStateStreamHandler())

        EventChannel(flutterEngine.dartExecutor, eventAITranslate).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
                aiTranslate = sink
            }

            override fun onCancel(arguments: Any?) {

            }
        })
        EventChannel(flutterEngine.dartExecutor, eventAIChat).setStreamHandler(AiVoiceChatStreamHandler())
        EventChannel(flutterEngine.dartExecutor, eventRecognize).setStreamHandler(AiRecognizeStreamHandler())
        EventChannel(flutterEngine.dartExecutor, eventAIRecord).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                aiRecord = events
            }

            override fun onCancel(arguments: Any?) {

            }
        })
        EventChannel(flutterEngine.dartExecutor, eventAIRecordState).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                aiRecordState = events
            }

            override fun onCancel(arguments: Any?) {
                aiRecordState = null
            }
        })
        EventChannel(flutterEngine.dartExecutor, eventDeviceAIRecordState).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                deviceAiRecordState = events
                // The previous subscription is disposed first, so listening again does not stack a
                // second one.
                deviceAiRecordStateDisposable?.dispose()
                deviceAiRecordStateDisposable = DeviceManager.getDeviceAiRecordStateSubject()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(DeviceAiRecordStateConsumer(this@StarBurstChannel), DeviceAiRecordStateErrorConsumer)
            }

            override fun onCancel(arguments: Any?) {
                deviceAiRecordStateDisposable?.dispose()
                deviceAiRecordStateDisposable = null
                deviceAiRecordState = null
            }
        })
        EventChannel(flutterEngine.dartExecutor, eventSummary).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
                summary = sink
            }

            override fun onCancel(arguments: Any?) {

            }
        })
        EventChannel(flutterEngine.dartExecutor, eventTranslate).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
                translate = sink
            }

            override fun onCancel(arguments: Any?) {

            }
        })
        EventChannel(flutterEngine.dartExecutor, authResultEvent).setStreamHandler(AuthResultStreamHandler())
        EventChannel(flutterEngine.dartExecutor, aiProviderStateEvent).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                aiProviderStateSink = events
                // A new listener gets the current provider state at once; later changes come from
                // the subscription made in init.
                events?.success(MyApplication.aiKitManager.providerState)
            }

            override fun onCancel(arguments: Any?) {
                aiProviderStateSink = null
            }
        })
        EventChannel(flutterEngine.dartExecutor, ttsPlayStop).setStreamHandler(TtsPlayEndStreamHandler())
        EventChannel(flutterEngine.dartExecutor, ttsData).setStreamHandler(TtsDataStreamHandler())
        EventChannel(flutterEngine.dartExecutor, createTTSResult).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
                createTTSResultEvent = sink
            }

            override fun onCancel(arguments: Any?) {

            }
        })
        EventChannel(flutterEngine.dartExecutor, toastError).setStreamHandler(ToastErrorStreamHandler())
        EventChannel(flutterEngine.dartExecutor, translateFileInfo).setStreamHandler(TranslateFileInfoStreamHandler())
        EventChannel(flutterEngine.dartExecutor, speakerResult).setStreamHandler(SpeakerResultStreamHandler())
    }

    private fun setAiProjectId(projectId: String?, promptTemplate: String?, startupId: String?, onApplied: () -> Unit) {
        MyApplication.aiKitManager.init(projectId, promptTemplate, onApplied, startupId = startupId)
    }

    /**
     * Returns whether the foreground start was issued; the outcome comes later through
     * StartAiServiceResultReceiver on the main thread. onTerminalFailure stops the source with the
     * error and disposes the subscription. It serves three paths: missing RECORD_AUDIO when the
     * phone mic is needed, a late failure reported by the receiver, and AiServiceStartAttempt's
     * onFailure.
     */
    private fun startAIService(
        requireMicrophone: Boolean = false,
        audioSource: AiAudioSource? = null,
        subscription: SerialDisposable? = null,
        onAsyncFailure: () -> Unit = {},
        onStartResult: (Boolean) -> Unit = {},
        isCurrentSession: () -> Boolean = { true },
    ): Boolean {
        val onTerminalFailure: (Exception) -> Unit = { error ->
            Timber.tag("StarBurstChannel").e(error, "startAIService failed")
            try {
                // The try/finally keeps the dispose even when stopping the source throws.
                audioSource?.stop(error)
            } finally {
                subscription?.dispose()
            }
        }
        if (requireMicrophone &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
        ) {
            Timber.tag("StarBurstChannel").w("startAIService skipped: RECORD_AUDIO not granted")
            // Cleanup errors are swallowed, so the call still returns false.
            runCatching {
                onTerminalFailure(SecurityException("RECORD_AUDIO not granted"))
            }
            return false
        }
        return AiServiceStartAttempt.run(
            start = {
                val receiver = StartAiServiceResultReceiver(
                    isCurrentSession, subscription, onStartResult, onTerminalFailure, onAsyncFailure,
                    Handler(Looper.getMainLooper()),
                )
                context.startForegroundService(
                    Intent(context, AIService::class.java)
                        .putExtra("extra_require_microphone", requireMicrophone)
                        .putExtra("extra_start_result", receiver)
                )
            },
            onFailure = onTerminalFailure,
        )
    }
}
