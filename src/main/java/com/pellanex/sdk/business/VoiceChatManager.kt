/*
 * Runs a voice chat session that joins the device audio recorder to the VoiceChatWs socket, and is
 * shared as one process-wide instance built from the application context. startVoiceChat checks
 * authentication, whether a recorder exists and the isAsrStarted flag. It then registers an
 * internal socket callback, opens the socket if needed and starts recording. After the recorder
 * reports onStarted, each audio chunk is streamed to the socket while isAsrStarted is true, and
 * otherwise it may go to the pre-VAD cache. A main-looper Handler runs a ten-second inactivity
 * timer (MSG_END) that stops recording and reports "over". Socket events, playback start and
 * interrupts cancel that timer.
 */
package com.pellanex.sdk.business

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message

import com.pellanex.sdk.StarBurstSdk
import com.pellanex.sdk.TaggedLogger
import com.pellanex.sdk.api.ISpeakerListCallback
import com.pellanex.sdk.api.IVoiceChatCallback
import com.pellanex.sdk.api.IVoiceChatManager
import com.pellanex.sdk.core.model.VoiceChatIntent
import com.pellanex.sdk.core.recorder.BaseAudioRecorder
import com.pellanex.sdk.core.recorder.IBaseAudioRecorder
import com.pellanex.sdk.core.voicechat.VoiceChatBtDataManager
import com.pellanex.sdk.core.voicechat.VoiceChatWs
import com.pellanex.sdk.req.VcSpeaker
import com.pellanex.sdk.req.VoiceChatStartConfig
import com.pellanex.sdk.utils.SobLog

import kotlin.jvm.JvmStatic

class VoiceChatManager private constructor(private val appContext: Context) : IVoiceChatManager {

    companion object {
        @Volatile
        private var instance: VoiceChatManager? = null

        @JvmStatic
        fun getInstance(context: Context): VoiceChatManager {
            // This is double-checked locking: @Volatile makes the instance visible across threads,
            // and keeping only the application context means the singleton holds no Activity.
            return instance ?: synchronized(this) {
                instance ?: VoiceChatManager(context.applicationContext).also { instance = it }
            }
        }

        private const val MSG_STOP = 103
        private const val MSG_END = 104
        private const val MSG_PLAY_AUDIO = 105
        private const val TAG = "VoiceChatManager"
    }

    /**
     * When true, recorded chunks go straight to the socket. This class only clears it, in the
     * handler, and startVoiceChat refuses to start again while it is set.
     */
    internal var isAsrStarted = false

    private var mVoiceChatCallback: IVoiceChatCallback? = null

    /**
     * Holds a copy of the last config given to startVoiceChat. requestByText falls back to it when
     * called without a config.
     */
    internal var startConfig: VoiceChatStartConfig = VoiceChatStartConfig()
    /**
     * Passed to onStateChange when the session ends. This class only reads it.
     */
    internal var dialogId = 0

    /**
     * Only written inside synchronized(preVadCacheBuffer) by the audio listener, so any code that
     * reads it should lock the same object.
     */
    internal val preVadCacheBuffer = PreVadCacheBuffer(24)

    /**
     * Written by the recorder's onStarted and read on every cached chunk. Until recording starts
     * it describes raw audio with zero Opus package sizes.
     */
    @Volatile
    internal var preVadAudioMeta: PreVadCacheBuffer.AudioMeta =
        PreVadCacheBuffer.AudioMeta(
            format = "raw",
            codec = "raw",
            opusInputPackageSize = 0,
            opusOutputPackageSize = 0
        )

    /**
     * Registered with the socket on each start, so socket events keep the inactivity timer from
     * firing mid-session.
     */
    private val localVoiceChatCallback = object : IVoiceChatCallback {
        // Cancels a pending end without re-arming it. The next streamed audio chunk or
        // audioPlayEnd arms it again.
        override fun onAsr(id: Int, finished: Boolean, text: String?) {
            mHandler.removeMessages(MSG_END)
        }

        override fun onAudioFileSave(path: String?) {
        }

        // Code 6400 is ignored entirely. Any other error stops recording and ends the session at
        // once through MSG_END.
        override fun onError(code: Int, msg: String?) {
            if (code == 6400) {
                SobLog.d(TAG, "6400 return")
                return
            }
            StarBurstSdk.getInstance().audioRecorder?.stopRecording()
            mHandler.removeMessages(MSG_END)
            val obtain = Message.obtain().apply {
                obj = "onError"
                what = MSG_END
            }
            // The empty message carries no obj, so the MSG_END log prints null as the sender.
            mHandler.sendEmptyMessage(MSG_END)
        }

        override fun onIntent(intent: VoiceChatIntent?, dialogId: Int, rawMessage: String?) {
        }

        override fun onOpen() {
        }

        override fun onResponse(id: Int, finished: Boolean, text: String?) {
            mHandler.removeMessages(MSG_END)
        }

        override fun onSpeech(index: Int, diaId: Int, sampleRate: Int, data: ByteArray?) {
            mHandler.removeMessages(MSG_END)
        }

        override fun onStateChange(state: String?) {
        }

        override fun onTtsSampleRate(dialogId: Int, sampleRate: Int) {
        }
    }

    /**
     * Bound to the main looper, so every MSG_END teardown runs on the main thread whatever thread
     * scheduled it. Returning true marks the message handled.
     */
    private val mHandler by lazy {
        Handler(Looper.getMainLooper()) {
            when (it.what) {
                MSG_STOP -> {
                    isAsrStarted = false
                    VoiceChatWs.getInstance().stop()
                }

                // Stops and detaches the recorder, tells the app callback the state is "over", and
                // clears isAsrStarted so the next startVoiceChat is accepted.
                MSG_END -> {
                    val message = it.obj
                    SobLog.d(TAG, "Received from Sender: $message, what = MSG_END")
                    StarBurstSdk.getInstance().audioRecorder?.stopRecording()
                    StarBurstSdk.getInstance().audioRecorder?.clearListeners()
                    mVoiceChatCallback?.onStateChange(dialogId, "over")
                    isAsrStarted = false
                }
            }
            return@Handler true
        }
    }

    override fun requestByText(query: String?, isNeedTts: Boolean) {
        requestByText(query, isNeedTts, null)
    }

    override fun startVoiceChat() {
        startVoiceChat(VoiceChatStartConfig())
    }

    override fun requestByText(
        query: String?,
        isNeedTts: Boolean,
        config: VoiceChatStartConfig?
    ) {
        // A null config reuses the stored startConfig. Either way only the five fields copied by
        // copyOrDefault reach the socket.
        val normalizedConfig = if (config == null) copyOrDefault(startConfig) else copyOrDefault(config)
        VoiceChatWs.getInstance().requestByText(query, isNeedTts, normalizedConfig)
    }

    /**
     * Checks run in order: authentication (-1002), recorder present (1000), already running
     * (1001). Each failure reports through the app callback and returns before the socket or
     * recorder is touched.
     */
    override fun startVoiceChat(config: VoiceChatStartConfig?) {
        if (!StarBurstSdk.getInstance().clientApi.hasAuthentication()) {
            SobLog.d(TAG, "startVoiceChat: 未鉴权")
            mVoiceChatCallback?.onError(-1002, "未鉴权，请先鉴权")
            return
        }

        if (StarBurstSdk.getInstance().audioRecorder == null) {
            SobLog.d(TAG, "startVoiceChat: AudioRecoder 为空")
            mVoiceChatCallback?.onError(1000, "AudioRecoder 为空，请先初始化")
            return
        }

        if (isAsrStarted) {
            SobLog.d(TAG, "VoiceChatWs is starting...")
            mVoiceChatCallback?.onError(1001, "VoiceChat is starting")
            return
        }

        startConfig = copyOrDefault(config)
        VoiceChatWs.getInstance().addVoiceChatCallback(localVoiceChatCallback)
        // Initialises the socket only when it is not already open.
        if (!VoiceChatWs.getInstance().isOpen) {
            VoiceChatWs.getInstance().ensureInitialized()
        }
        StarBurstSdk.getInstance().audioRecorder?.startRecording(object : IBaseAudioRecorder.RecorderStateListener {
            // A recorder failure detaches the audio listener and reports code 1000 with the
            // recorder's message.
            override fun onError(message: String) {
                StarBurstSdk.getInstance().audioRecorder?.removeOnAudioDataFiredListener(
                    audioListener
                )
                TaggedLogger.logError("(startVoiceChat)error start: ", message, TAG)
                mVoiceChatCallback?.onError(1000, "audioRecoder error： $message")
            }

            override fun onFileSaved(path: String) {
                SobLog.d(TAG, "onFileSaved: $path")
            }

            override fun onStarted(
                format: String,
                codec: String,
                opusInputPackageSize: Int,
                opusOutputPackageSize: Int
            ) {
                SobLog.d(TAG, "VoiceChatManager startVoiceChat onStarted")
                // The metadata is stored before the audio listener is attached, so the first
                // cached chunk is tagged with the real format.
                preVadAudioMeta = PreVadCacheBuffer.AudioMeta(
                    format = format,
                    codec = codec,
                    opusInputPackageSize = opusInputPackageSize,
                    opusOutputPackageSize = opusOutputPackageSize
                )
                StarBurstSdk.getInstance().audioRecorder?.addOnAudioDataFiredListener(
                    audioListener
                )
                StarBurstSdk.getInstance().audioRecorder?.setOnVadStateChangeListener(
                    VadStateChangeListener(
                        this@VoiceChatManager,
                        format, codec,
                        opusInputPackageSize, opusOutputPackageSize
                    )
                )
            }

            // Detaching on stop keeps a later recording from feeding this session's listener.
            override fun onStopped() {
                StarBurstSdk.getInstance().audioRecorder?.removeOnAudioDataFiredListener(
                    audioListener
                )
            }

            // Streams audio while ASR runs; otherwise keeps it in the pre-VAD cache
            val audioListener = object : BaseAudioRecorder.AudioDataFiredListener {
                // Each chunk is either streamed and the end timer restarted, or cached when
                // pre-VAD caching is enabled. The cache length in ms is read fresh for every
                // chunk.
                override fun onAudioDataFired(data: ByteArray) {
                    data.run {
                        if (isAsrStarted) {
                            VoiceChatWs.getInstance().data(this)
                            mHandler.removeMessages(MSG_END)
                            val msg = Message.obtain().apply {
                                obj = "onAudioDataFired"
                                what = MSG_END
                            }
                            // The deadline slides with every chunk. If the last chunk arrives at t
                            // = 5 s, MSG_END fires at t = 15 s unless something cancels it first.
                            mHandler.sendEmptyMessageDelayed(MSG_END, 10 * 1000)
                        } else {
                            if (StarBurstSdk.getInstance().enablePreVadCacheBuffer) {
                                val preVadBufferMs = StarBurstSdk.getInstance().preVadCacheBufferMs
                                synchronized(preVadCacheBuffer) {
                                    preVadCacheBuffer.offer(this, preVadAudioMeta, preVadBufferMs)
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * A null config yields a default one. Only language, target language, prompt vars, location
     * and end window size are carried over into the new object.
     */
    private fun copyOrDefault(config: VoiceChatStartConfig?): VoiceChatStartConfig {
        val source = config ?: VoiceChatStartConfig()
        return VoiceChatStartConfig()
            .setLanguage(source.getLanguage())
            .setTargetLanguage(source.getTargetLanguage())
            .setPromptVars(source.getPromptVars())
            .setLocation(source.getLocation())
            .setEndWindowSize(source.getEndWindowSize())
    }

    /**
     * Arms the ten-second end timer from the moment playback finishes. For example, playback
     * ending at t = 30 s ends the session at t = 40 s unless new activity cancels it.
     */
    override fun audioPlayEnd() {
        SobLog.d(TAG, "audioPlayEnd")
        mHandler.removeMessages(MSG_END)
        val msg = Message.obtain().apply {
            obj = "audioPlayEnd"
            what = MSG_END
        }
        mHandler.sendMessageDelayed(msg, 10 * 1000)
    }

    /**
     * Cancels the end timer so the session is not closed while audio plays.
     */
    override fun audioPlayStart() {
        SobLog.d(TAG, "audioPlayStart")
        mHandler.removeMessages(MSG_END)
    }

    /**
     * Delegates to VoiceChatBtDataManager and skips this class's authentication and recorder
     * checks. The no-argument start passes a default config.
     */
    private val bluetoothDeviceController = object : IVoiceChatManager.IBluetoothDeviceController {
        override fun startVoiceChat() {
            startVoiceChat(VoiceChatStartConfig())
        }

        override fun startVoiceChat(config: VoiceChatStartConfig?) {
            VoiceChatBtDataManager.getInstance()
                .startVoiceChat(config)
        }

        override fun stopVoiceChat(dialogId: Int) {
            VoiceChatBtDataManager.getInstance()
                .stopVoiceChat(dialogId)
        }

        override fun syncPlayTtsToDevice(dialogId: Int) {
            VoiceChatBtDataManager.getInstance()
                .startPlayAudio(dialogId)
        }

        override fun syncStopPlayTtsToDevice(dialogId: Int) {
            VoiceChatBtDataManager.getInstance()
                .stopPlayAudio(dialogId)
        }
    }

    /**
     * Always returns the same controller object.
     */
    override fun getBluetoothDeviceHandler(): IVoiceChatManager.IBluetoothDeviceController? {
        return bluetoothDeviceController
    }

    override fun getVcSpeakerList(iSpeakerListCallback: ISpeakerListCallback?) {
        VoiceChatWs.getInstance().getSpeakerList(iSpeakerListCallback)
    }

    /**
     * Cancels the end timer without arming a new one, then interrupts the socket.
     */
    override fun interrupt() {
        SobLog.d(TAG, "interrupt")
        mHandler.removeMessages(MSG_END)
        VoiceChatWs.getInstance().interrupt()
    }

    override fun setTtsSpeed(ttsSpeed: Float) {
        VoiceChatWs.getInstance().setTtsSpeed(ttsSpeed)
    }

    override fun setVcSpeaker(speaker: VcSpeaker?) {
        VoiceChatWs.getInstance().setVcSpeaker(speaker)
    }

    /**
     * Removes the previous app callback from the socket before adding the new one, so only the
     * latest one receives socket events. The internal callback stays registered.
     */
    override fun setVoiceChatCallback(voiceChatCallback: IVoiceChatCallback) {
        mVoiceChatCallback?.also { VoiceChatWs.getInstance().removeVoiceChatCallback(it) }
        mVoiceChatCallback = voiceChatCallback
        mVoiceChatCallback?.also { VoiceChatWs.getInstance().addVoiceChatCallback(it) }
    }

    /**
     * Stops the socket but leaves the recorder running and isAsrStarted unchanged.
     */
    override fun stop() {
        SobLog.d(TAG, "stop")
        mHandler.removeMessages(MSG_END)
        VoiceChatWs.getInstance().stop()
    }

    override fun stopVoiceChat() {
        stop()
        SobLog.d(TAG, "stopVoiceChat")
        val msg = Message.obtain().apply {
            obj = "stopVoiceChat"
            what = MSG_END
        }
        // The MSG_END posted right after stop() carries out the recorder teardown and the "over"
        // report on the main thread.
        mHandler.sendMessage(msg)
    }
}
