/*
 * Runs a voice-clone session by linking the SDK's shared audio recorder to VoiceCloneWs.
 * startVoiceClone starts the session and then the recorder, and audio chunks are forwarded once
 * recording reports it has started. stopVoiceClone ends sending, stops the recorder and clears its
 * listeners. The single instance keeps the caller's callback and also hands it to VoiceCloneWs.
 */
package com.pellanex.sdk.business

import android.content.Context
import com.pellanex.sdk.StarBurstSdk
import com.pellanex.sdk.api.IVoiceCloneCallback
import com.pellanex.sdk.api.IVoiceCloneManager
import com.pellanex.sdk.core.clone.VoiceCloneWs
import com.pellanex.sdk.core.recorder.BaseAudioRecorder
import com.pellanex.sdk.core.recorder.IBaseAudioRecorder
import kotlin.jvm.JvmStatic

class VoiceCloneManager private constructor(private val appContext: Context): IVoiceCloneManager {
    companion object {
        private const val TAG = "VoiceCloneManager"

        @Volatile
        private var instance: VoiceCloneManager? = null
        
        @JvmStatic
        fun getInstance(context: Context): VoiceCloneManager {
            // Double-checked locking: once the instance exists, the volatile read skips the lock,
            // and the second check inside the lock stops two threads from each building one. Only
            // the application context is kept, so a passed-in Activity is not retained.
            return instance ?: synchronized(this) {
                instance ?: VoiceCloneManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    private var mVoiceCloneCallback: IVoiceCloneCallback? = null

    /**
     * 获取声音复刻需要朗读的文本
     */
    override fun getVoiceCloneText(): String {
        return VoiceCloneWs.getInstance().getCloneText()
    }

    /**
     * 设置声音复刻回调
     * @param callback IVoiceCloneCallback
     */
    override fun setVoiceCloneCallback(callback: IVoiceCloneCallback) {
        if (mVoiceCloneCallback != null) VoiceCloneWs.getInstance().setiVoiceCloneCallback(mVoiceCloneCallback)
        mVoiceCloneCallback = callback
        VoiceCloneWs.getInstance().setiVoiceCloneCallback(callback)
    }

    /**
     * 开始声音复刻.
     */
    override fun startVoiceClone() {
        // Authentication is checked first, so a caller that is not authenticated gets -1002 even
        // when the recorder is also missing; neither failure starts VoiceCloneWs.
        if (!StarBurstSdk.getInstance().clientApi.hasAuthentication()) {
            mVoiceCloneCallback?.onError(-1002, "未鉴权，请先鉴权")
            return
        }
        if (StarBurstSdk.getInstance().audioRecorder == null){
            mVoiceCloneCallback?.onError(1000, "AudioRecoder 为空，请先初始化")
            return
        }
        VoiceCloneWs.getInstance().start()
        StarBurstSdk.getInstance().audioRecorder?.startRecording(object : IBaseAudioRecorder.RecorderStateListener {
            // One forwarder is created per start call, so the object that onStarted adds is the
            // same one that onStopped and onError remove.
            val audioListener = object : BaseAudioRecorder.AudioDataFiredListener {
                override fun onAudioDataFired(data: ByteArray) {
                    VoiceCloneWs.getInstance().data(data)
                }
            }
            override fun onStarted(
                format: String,
                codec: String,
                opusInputPackageSize: Int,
                opusOutputPackageSize: Int
            ) {
                // Audio fired before the recorder reports that it has started never reaches
                // VoiceCloneWs.
                StarBurstSdk.getInstance().audioRecorder?.addOnAudioDataFiredListener(audioListener)
            }

            override fun onStopped() {
                StarBurstSdk.getInstance().audioRecorder?.removeOnAudioDataFiredListener(audioListener)
            }

            override fun onError(message: String) {
                StarBurstSdk.getInstance().audioRecorder?.removeOnAudioDataFiredListener(audioListener)
                mVoiceCloneCallback?.onError(1000, message)
                stopVoiceClone()
            }

            override fun onFileSaved(path: String) {
            }

        })

    }

    /**
     * 停止声音复刻.
     */
    override fun stopVoiceClone() {
        VoiceCloneWs.getInstance().finishSend()
        StarBurstSdk.getInstance().audioRecorder?.stopRecording()
        // This clears every listener on the shared recorder, including its VAD listener and any
        // listener added elsewhere.
        StarBurstSdk.getInstance().audioRecorder?.clearListeners()
    }
}
