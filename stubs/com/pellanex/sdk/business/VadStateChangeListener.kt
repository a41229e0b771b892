// Stand-in for the vendor SDK's VAD listener of VoiceChatManager: speech starts a VoiceChatWs
// round with the recorder's format (sending the audio cached before it), silence ends the round.
package com.pellanex.sdk.business

import com.pellanex.sdk.core.recorder.BaseAudioRecorder
import com.pellanex.sdk.core.voicechat.VoiceChatWs
import com.pellanex.sdk.utils.SobLog

internal class VadStateChangeListener(
    private val manager: VoiceChatManager,
    private val format: String?,
    private val codec: String?,
    private val opusInputPackageSize: Int,
    private val opusOutputPackageSize: Int
) : BaseAudioRecorder.VadStateChangeListener {
    override fun onVadStateChanged(isEnabled: Boolean) {
        SobLog.d("VoiceChatManager", "vad state $isEnabled")
    }

    override fun onStartVoice() {
        if (manager.isAsrStarted) return
        manager.isAsrStarted = true
        manager.dialogId++
        VoiceChatWs.getInstance().start(
            manager.dialogId, format, codec, opusInputPackageSize, opusOutputPackageSize, manager.startConfig
        )
        val cached = synchronized(manager.preVadCacheBuffer) { manager.preVadCacheBuffer.flushAll() }
        cached.forEach { VoiceChatWs.getInstance().data(it) }
    }

    override fun onEndVoice() {
        if (manager.isAsrStarted) manager.stopVoiceChat()
    }
}
