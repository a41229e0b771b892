/*
 * Manages the voice, text and image chat rounds sent over the shared MultiModalChatWs socket. A
 * round starts when ASR is marked started and dialogId is incremented, either by VAD detecting
 * speech or by a text or image send. It ends through MSG_STOP and MSG_END messages that run on a
 * main-thread Handler. Microphone audio captured before VAD fires is kept in preVadCacheBuffer and
 * flushed ahead of live audio once the round starts. A 10-second delayed MSG_END acts as an idle
 * timeout. Any live audio chunk, interrupt or VAD end cancels that pending timeout.
 */
package com.pellanex.sdk.business

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.pellanex.sdk.StarBurstSdk
import com.pellanex.sdk.api.IMultiModalChatManager
import com.pellanex.sdk.api.ISpeakerListCallback
import com.pellanex.sdk.api.IVoiceChatCallback
import com.pellanex.sdk.core.multimodal.MultiModalChatWs
import com.pellanex.sdk.core.recorder.BaseAudioRecorder
import com.pellanex.sdk.core.recorder.IBaseAudioRecorder
import com.pellanex.sdk.req.VcSpeaker
import com.pellanex.sdk.req.VoiceChatStartConfig
import com.pellanex.sdk.utils.SobLog
import kotlin.jvm.JvmStatic

/**
 * 多模态聊天管理器
 */
class MultiModalChatManager private constructor(private val appContext: Context) : IMultiModalChatManager {

    /**
     * Written by the Handler, by the public send methods and by the VAD callback, and read inside
     * recorder callbacks, so it is volatile. True means a socket session is open for the current
     * dialogId.
     */
    @Volatile
    private var isAsrStarted = false

    /**
     * Receives error codes (-1002 unauthenticated, 1000 recorder problems, 1001 already started)
     * and the "over" state change at the end of each round.
     */
    private var mVoiceChatCallback: IVoiceChatCallback? = null

    /** 最近一次 [startVoiceChat] 传入的配置，供隐式启动时复用 */
    private var startConfig = VoiceChatStartConfig()

    /**
     * Incremented once per session start, whether by text, image, request or VAD.
     * audioPlayEnd(Int) compares against it to ignore stale rounds.
     */
    private var dialogId = 0

    /**
     * [isAsrStarted] 之前的音频缓存。见 [PreVadCacheBuffer]。
     */
    private val preVadCacheBuffer = PreVadCacheBuffer(24)

    /** 录音启动时的音频参数，随预缓存数据一起保存 */
    @Volatile
    private var preVadAudioMeta = PreVadCacheBuffer.AudioMeta("raw", "raw", 0, 0)

    //等待当前图片发送的标记位
    private var isWaitCurrentImageSend = false

    /**
     * Starts a session with placeholder "raw" audio parameters and the stored startConfig only if
     * none is active. A caller that already started one, such as requestByText, reuses it.
     */
    private fun fireTextData(query: String) {
        if (!isAsrStarted) {
            isAsrStarted = true
            dialogId += 1
            MultiModalChatWs.getInstance(appContext).start(
                dialogId,
                "raw",
                "raw",
                0,
                0,
                startConfig
            )
        }
        val textData = query.toByteArray(Charsets.UTF_8)
        // The framed payload is "TEXT", four zero bytes, then the UTF-8 text. For example, "hi"
        // becomes 4 + 4 + 2 = 10 bytes.
        val preparedData = prepareTextDataForUpload(textData)
        SobLog.d(TAG, "start send text: $query data")
        MultiModalChatWs.getInstance(appContext).fireData(preparedData)
        SobLog.d(TAG, "start send text:$query end")
    }

    /**
     * When unauthenticated, the error goes to the voice chat callback, not to the speaker list
     * callback passed in. That callback is never invoked in this case.
     */
    override fun getVcSpeakerList(callback: ISpeakerListCallback?) {
        if (!StarBurstSdk.getInstance().getClientApi().hasAuthentication()) {
            SobLog.d(TAG, "startVoiceChat: 未鉴权")
            mVoiceChatCallback?.onError(-1002, "未鉴权，请先鉴权")
            return
        }
        MultiModalChatWs.getInstance(appContext).getSpeakerList(callback)
    }

    /**
     * Schedules the 10-second round-end without removing any MSG_END already queued, so several
     * timers can be pending at once.
     */
    override fun audioPlayEnd() {
        SobLog.d(TAG, "audioPlayEnd")
        val message = Message.obtain().apply {
            obj = "audioPlayEnd"
            what = MSG_END
        }
        mHandler.sendMessageDelayed(message, 10000L)
    }

    override fun audioPlayEnd(dialogId: Int) {
        //端侧播放音频结束后调用，仅处理当前 dialogId
        SobLog.d(
            TAG,
            "audioPlayEnd dialogId = $dialogId, currentDialogId = ${this.dialogId}"
        )
        if (dialogId != this.dialogId) {
            return
        }
        // Clearing earlier MSG_END messages leaves a single 10-second timer, restarted from the
        // moment playback ended.
        mHandler.removeMessages(MSG_END)
        val message = Message.obtain().apply {
            obj = "audioPlayEnd dialogId"
            what = MSG_END
        }
        mHandler.sendMessageDelayed(message, 10000L)
    }

    override fun recognizeImageByText(query: String, bytes: ByteArray) {
        recognizeImageByText(query, bytes, false)
    }

    /**
     * Sends text followed by an image as one request. With isNeedFinishSession, any active session
     * is ended and the socket is stopped first, so that fireTextData opens a fresh session with a
     * new dialogId.
     */
    override fun recognizeImageByText(
        query: String,
        bytes: ByteArray,
        isNeedFinishSession: Boolean
    ) {
        if (isAsrStarted) {
            if (isNeedFinishSession) {
                stopVoiceChat()
                isAsrStarted = false
                MultiModalChatWs.getInstance(appContext).stop()
            }
        }

        // 确保 WebSocket 连接已建立
        if (!MultiModalChatWs.getInstance(appContext).isOpen()) {
            MultiModalChatWs.getInstance(appContext).connectWs()
        }

        // Text goes first because fireTextData opens the session, so the following fireImageData
        // finds isAsrStarted true and does not start a second one.
        fireTextData(query)
        fireImageData(bytes)
        // Queued before the optional MSG_END, so the stop (or the wait for a pending image) runs
        // first.
        mHandler.sendEmptyMessage(MSG_STOP)

        if (isNeedFinishSession) {
            val message = Message.obtain()
            message.obj = "recognizeImageByText"
            message.what = MSG_END
            mHandler.sendMessage(message)
        }
    }


    /**
     * All messages run on the main looper in queue order, which serialises the stop and end steps
     * with other code posted there. The Handler is created lazily on first use.
     */
    private val mHandler: Handler by lazy {
        Handler(Looper.getMainLooper()) {
            when (it.what) {
                MSG_STOP -> {
                    SobLog.d(TAG, "mHandler -> MSG_STOP isSendingImage ->$isWaitCurrentImageSend")
                    // While an image is announced but not yet sent, the stop is retried every
                    // second for as long as the session is still active.
                    if (!isWaitCurrentImageSend) {
                        isAsrStarted = false
                        MultiModalChatWs.getInstance(appContext).stop()
                    } else if (isAsrStarted) {
                        mHandler.sendEmptyMessageDelayed(MSG_STOP, 1000L)
                    }
                }

                // Ends the round by stopping the recorder, dropping its listeners, reporting
                // "over" with the current dialogId, and marking ASR as not started. The socket is
                // not stopped here.
                MSG_END -> {
                    SobLog.d(TAG, "Received from Sender: " + it.obj + ", what = MSG_END")
                    val audioRecorder = StarBurstSdk.getInstance().getAudioRecorder()
                    audioRecorder?.stopRecording()
                    StarBurstSdk.getInstance().getAudioRecorder()?.clearListeners()
                    mVoiceChatCallback?.onStateChange(dialogId, "over")
                    isAsrStarted = false
                }
            }
            true
        }
    }

    /**
     * Cancels the pending round-end timeout before asking the socket to interrupt, so the round
     * stays open.
     */
    override fun interrupt() {
        SobLog.d(TAG, "interrupt")
        mHandler.removeMessages(MSG_END)
        MultiModalChatWs.getInstance(appContext).interrupt()
    }

    /**
     * Makes MSG_STOP wait until fireImageData has sent the image.
     */
    override fun prepareUploadImage() {
        SobLog.d(TAG, "prepareUploadImage")
        isWaitCurrentImageSend = true
    }

    override fun requestByText(query: String) {
        requestByText(query, true, null)
    }

    override fun requestByText(query: String, config: VoiceChatStartConfig?) {
        requestByText(query, true, config)
    }

    override fun requestByText(query: String, isNeedTts: Boolean) {
        requestByText(query, isNeedTts, null)
    }

    override fun requestByText(query: String, isNeedTts: Boolean, config: VoiceChatStartConfig?) {
        // An explicit config is copied for this call only and does not replace startConfig. It
        // takes effect only when no session is active yet.
        val effectiveConfig = copyOrDefault(config ?: startConfig)

        // The session is started here rather than in fireTextData so that isNeedTts reaches the
        // socket. fireTextData then skips its own start.
        if (!isAsrStarted) {
            isAsrStarted = true
            dialogId += 1
            MultiModalChatWs.getInstance(appContext).start(
                dialogId,
                "raw",
                "raw",
                0,
                0,
                effectiveConfig,
                isNeedTts
            )
        }

        fireTextData(query)
        // MSG_STOP and MSG_END are queued back to back, so a text request ends its round without
        // waiting for playback.
        mHandler.sendEmptyMessage(MSG_STOP)
        val message = Message.obtain()
        message.obj = "requestByText"
        message.what = MSG_END
        mHandler.sendMessage(message)
    }

    override fun setMultiMode(multiMode: Boolean) {
        MultiModalChatWs.getInstance(appContext).setMultiMode(multiMode)
    }

    override fun setTtsSpeed(ttsSpeed: Float) {
        MultiModalChatWs.getInstance(appContext).setTtsSpeed(ttsSpeed)
    }

    override fun setVcSpeaker(speaker: VcSpeaker?) {
        MultiModalChatWs.getInstance(appContext).setVcSpeaker(speaker)
    }

    /**
     * Also handed to the socket, so socket-side events reach the same callback.
     */
    override fun setVoiceChatCallback(voiceChatCallback: IVoiceChatCallback) {
        mVoiceChatCallback = voiceChatCallback
        MultiModalChatWs.getInstance(appContext).setVoiceChatCallback(mVoiceChatCallback)
    }

    override fun startVoiceChat() {
        startVoiceChat(VoiceChatStartConfig())
    }

    /**
     * The checks run in order: authentication (-1002), then recorder presence (1000), then an
     * already active session (1001). The first failing check reports and returns before any state
     * changes.
     */
    override fun startVoiceChat(config: VoiceChatStartConfig?) {

        if (!StarBurstSdk.getInstance().getClientApi().hasAuthentication()) {
            SobLog.d(TAG, "startVoiceChat: 未鉴权")
            mVoiceChatCallback?.onError(-1002, "未鉴权，请先鉴权")
            return
        }

        if (StarBurstSdk.getInstance().getAudioRecorder() == null) {
            mVoiceChatCallback?.onError(1000, "AudioRecoder 为空，请先初始化")
            return
        }
        if (isAsrStarted) {
            SobLog.d(TAG, "VoiceChatWs is starting...")
            mVoiceChatCallback?.onError(1001, "VoiceChat is starting")
            return
        }

        // Stored as a copy so that later VAD-triggered starts and the text or image paths use this
        // config.
        startConfig = copyOrDefault(config)
        // 确保 WebSocket 连接已建立
        if (!MultiModalChatWs.getInstance(appContext).isOpen()) {
            MultiModalChatWs.getInstance(appContext).connectWs()
        }

        StarBurstSdk.getInstance().getAudioRecorder()?.startRecording(object : IBaseAudioRecorder.RecorderStateListener {
            override fun onStarted(
                audioFormat: String,
                audioCodec: String,
                opusInputPackageSize: Int,
                opusOutputPackageSize: Int
            ) {
                SobLog.d(
                    TAG,
                    "startVoiceChat onStarted: $audioFormat, $audioCodec, $opusInputPackageSize, $opusOutputPackageSize"
                )
                // Replaces the placeholder "raw"/0 metadata, so later cached chunks are stored
                // with the recorder's real parameters.
                preVadAudioMeta = PreVadCacheBuffer.AudioMeta(
                    audioFormat,
                    audioCodec,
                    opusInputPackageSize,
                    opusOutputPackageSize
                )
                val message = Message.obtain().apply {
                    obj = "audio recoder onStarted"
                    what = MSG_END
                }
                // An idle timeout. Before VAD starts a session, audio does not cancel it, so the
                // round ends after 10 seconds with no detected speech. Once a session is active,
                // each audio chunk cancels it.
                mHandler.sendMessageDelayed(message, 10000L)

                // Listeners are attached only after the recorder reports that it started, so no
                // audio arrives before preVadAudioMeta is set.
                StarBurstSdk.getInstance().getAudioRecorder()?.addOnAudioDataFiredListener(audioListener)
                StarBurstSdk.getInstance().getAudioRecorder()?.setOnVadStateChangeListener(
                    VadStateChangeListener(
                        manager = this@MultiModalChatManager,
                        audioFormat = audioFormat,
                        audioCodec = audioCodec,
                        opusInputPackageSize = opusInputPackageSize,
                        opusOutputPackageSize = opusOutputPackageSize
                    )
                )

            }

            override fun onStopped() {
                StarBurstSdk.getInstance().getAudioRecorder()?.removeOnAudioDataFiredListener(audioListener)
            }

            override fun onFileSaved(filePath: String) {
            }

            override fun onError(errorMessage: String) {
                StarBurstSdk.getInstance().getAudioRecorder()?.removeOnAudioDataFiredListener(audioListener)
                SobLog.d(TAG, "(startVoiceChat)error start: $errorMessage")
                mVoiceChatCallback?.onError(1000, "audioRecoder error： $errorMessage")
            }

            // Runs for each recorded chunk. The chunk goes straight to the socket during a
            // session, or into the pre-VAD cache while idle if caching is enabled. It is dropped
            // otherwise.
            val audioListener = object : BaseAudioRecorder.AudioDataFiredListener {
                override fun onAudioDataFired(data: ByteArray) {
                    // Holding the cache lock here, and in onStartVoice while it flushes, keeps
                    // live chunks from being sent ahead of the cached ones.
                    synchronized(preVadCacheBuffer) {
                    if (isAsrStarted) {
                        // Any live audio cancels the pending round-end timeout. onEndVoice or a
                        // new timer ends the round later.
                        mHandler.removeMessages(MSG_END)
                        MultiModalChatWs.getInstance(appContext).fireAudioData(data)
                    } else if (StarBurstSdk.getInstance().getEnablePreVadCacheBuffer()) {
                        val ms = StarBurstSdk.getInstance().getPreVadCacheBufferMs()
                        synchronized(preVadCacheBuffer) {
                            preVadCacheBuffer.offer(data, preVadAudioMeta, ms)
                        }
                    }
                    }
                }
            }
        })
    }

    /**
     * Builds a new object with language, target language, prompt vars, location and end window
     * size taken from source, or with defaults when source is null. Later setter calls on the
     * caller's instance therefore leave the stored config unchanged.
     */
    private fun copyOrDefault(source: VoiceChatStartConfig?): VoiceChatStartConfig {
        val src = source ?: VoiceChatStartConfig()
        return VoiceChatStartConfig().apply {
            setLanguage(src.getLanguage())
            setTargetLanguage(src.getTargetLanguage())
            setPromptVars(src.getPromptVars())
            setLocation(src.getLocation())
            setEndWindowSize(src.getEndWindowSize())
        }
    }

    /**
     * Frames the image as "IMAGE", three fixed bytes, the image data, then "IMAGEEND". For
     * example, a 100-byte image becomes 5 + 3 + 100 + 8 = 116 bytes.
     */
    private fun prepareImageDataForUpload(imageData: ByteArray): ByteArray {
        val prefix = "IMAGE".toByteArray(Charsets.UTF_8)
        val suffix = "IMAGEEND".toByteArray(Charsets.UTF_8)
        return prefix + byteArrayOf(1, 1, 0) + imageData + suffix
    }

    private fun prepareTextDataForUpload(textData: ByteArray): ByteArray {
        val prefix = "TEXT".toByteArray(Charsets.UTF_8)
        return prefix + byteArrayOf(0, 0, 0, 0) + textData
    }

    /**
     * Like fireTextData, this opens a session with placeholder "raw" audio parameters only when
     * none is active.
     */
    override fun fireImageData(bytes: ByteArray) {
        if (!isAsrStarted) {
            isAsrStarted = true
            dialogId += 1
            MultiModalChatWs.getInstance(appContext).start(
                dialogId,
                "raw",
                "raw",
                0,
                0,
                startConfig
            )
        }
        var preparedData = prepareImageDataForUpload(bytes)
        SobLog.d(TAG, "start send image data")
        MultiModalChatWs.getInstance(appContext).fireData(preparedData)
        // Clearing the flag after the send lets a pending MSG_STOP retry actually stop the
        // session.
        isWaitCurrentImageSend = false
        SobLog.d(TAG, "start send image end")
    }

    /**
     * Only queues MSG_END. It does not stop the socket or send MSG_STOP.
     */
    override fun stopVoiceChat() {
        SobLog.d(TAG, "stopVoiceChat")
        val message = Message.obtain()
        message.obj = "stopVoiceChat"
        message.what = MSG_END
        mHandler.sendMessage(message)
    }

    /**
     * Carries the audio parameters reported in onStarted, so the session opened on speech uses the
     * recorder's real format and codec rather than the "raw" placeholders.
     */
    private class VadStateChangeListener(
        private val manager: MultiModalChatManager,
        private val audioFormat: String?,
        private val audioCodec: String?,
        private val opusInputPackageSize: Int,
        private val opusOutputPackageSize: Int
    ) : BaseAudioRecorder.VadStateChangeListener {
        override fun onVadStateChanged(isEnabled: Boolean) {
            SobLog.d(TAG, "VAD状态变更回调$isEnabled")
        }

        /**
         * A quick check off the handler avoids posting when a session is already running. The
         * posted block checks again because a text or image send may start one in between.
         */
        override fun onStartVoice() {
            SobLog.d(TAG, "VAD状态变更回调为开始说话")
            // 如果已经在真实 ASR 会话中，直接返回即可
            if (manager.isAsrStarted) {
                return
            }

            manager.mHandler.post {
                if (manager.isAsrStarted) {
                    return@post
                }

                SobLog.d(TAG, "VAD 检测到说话，开始真实语音会话")

                // Taking the cache lock before setting isAsrStarted means any chunk arriving
                // during the flush waits. It then sees the session active and is sent after the
                // cached audio.
                synchronized(manager.preVadCacheBuffer) {
                // 1. 标记当前会话已进入真实 ASR
                manager.isAsrStarted = true
                manager.dialogId++

                // 2. 正式启动多模态会话
                MultiModalChatWs.getInstance(manager.appContext).start(
                    manager.dialogId,
                    audioFormat,
                    audioCodec,
                    opusInputPackageSize,
                    opusOutputPackageSize,
                    manager.startConfig
                )

                // 3. 把预缓存音频一次性发送给端侧
                val cachedChunks = synchronized(manager.preVadCacheBuffer) {
                    // The chunks flushAll returns are sent in list order before any live audio.
                    manager.preVadCacheBuffer.flushAll()
                }

                SobLog.d(TAG, "VAD 预缓存音频数量=${cachedChunks.size}")

                cachedChunks.forEach { chunk ->
                    MultiModalChatWs.getInstance(manager.appContext).fireAudioData(chunk)
                }
                }
            }
        }

        /**
         * Ignored unless a session is active. Otherwise the idle timer is replaced by an immediate
         * MSG_STOP followed by MSG_END.
         */
        override fun onEndVoice() {
            SobLog.d(TAG, "VAD状态变更回调为停止说话")
            if (!manager.isAsrStarted) {
                SobLog.d(TAG, "VAD 结束说话时，当前并未进入真实会话，忽略")
                return
            }

            manager.mHandler.removeMessages(MSG_END)
            manager.mHandler.sendEmptyMessage(MSG_STOP)
            val message = Message.obtain().apply {
                obj = "onEndVoice"
                what = MSG_END
            }
            manager.mHandler.sendMessage(message)
        }
    }

    /**
     * Clears the callback, resets startConfig to defaults and releases the socket. dialogId,
     * isAsrStarted and queued handler messages are left as they are.
     */
    fun release() {
        mVoiceChatCallback = null
        startConfig = VoiceChatStartConfig()
        MultiModalChatWs.getInstance(appContext).release()
    }

    companion object {

        private const val TAG = "MultiModalChatManager"

        // 正在等待发送图片或数据给端侧的过程中，不允许停止ASR
        private const val MSG_STOP = 103

        // 结束本轮对话的消息
        private const val MSG_END = 104

        private const val MSG_PLAY_AUDIO = 105

        @Volatile
        private var instance: MultiModalChatManager? = null


        /**
         * Double-checked locking on the volatile instance creates exactly one manager. Only the
         * first caller's context is used, and it is converted to its application context.
         */
        @JvmStatic
        fun getInstance(context: Context): MultiModalChatManager {
            return instance ?: synchronized(this) {
                instance ?: MultiModalChatManager(context.applicationContext).also {
                    instance = it
                }
            }
        }

    }

}
