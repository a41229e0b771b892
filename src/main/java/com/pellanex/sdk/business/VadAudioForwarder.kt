/*
 * Forwards every audio chunk it is invoked with to the VoiceChatWs singleton.
 */
package com.pellanex.sdk.business

import com.pellanex.sdk.core.voicechat.VoiceChatWs

internal object VadAudioForwarder : (ByteArray) -> Unit {
    override fun invoke(data: ByteArray) {
        VoiceChatWs.getInstance().data(data)
    }
}
