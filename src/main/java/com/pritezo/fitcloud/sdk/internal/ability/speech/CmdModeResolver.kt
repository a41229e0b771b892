/*
 * Chooses how strictly a speech session must use the controller to open and close the device
 * stream, from who started the session and where its audio comes from.
 */
package com.pritezo.fitcloud.sdk.internal.ability.speech

import com.pritezo.fitcloud.sdk.model.speech.FcSpeechSession

internal object CmdModeResolver {
    /**
     * A device-started session always gets MUST, whatever its source; an app-started PHONE_MIC
     * session, for example, gets TRY.
     */
    fun resolve(origin: FcSpeechSession.Origin, source: FcSpeechSession.Source): ExecuteCmdMode {
        if (origin == FcSpeechSession.Origin.DEVICE) {
            // 设备主动触发：必须通过控制器通知设备。
            return ExecuteCmdMode.MUST
        }
        // 应用主动触发：
        // - SCO/手机麦克风(PHONE_MIC)：尝试发送 OPEN，失败时忽略错误。
        // - DEVICE_CMD：必须发 OPEN 拉起设备流。
        return when (source) {
            FcSpeechSession.Source.DEVICE_SCO,
            FcSpeechSession.Source.PHONE_MIC -> ExecuteCmdMode.TRY
            FcSpeechSession.Source.DEVICE_CMD -> ExecuteCmdMode.MUST
        }
    }
}
