package com.pritezo.fitcloud.sdk.internal.ability.speech

import com.pritezo.fitcloud.sdk.apis.ability.speech.FcSpeechAiAbility
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl

internal class SpeechChatAbility(connector: FcConnectorImpl) : SpeechMessageSender(connector),
    FcSpeechAiAbility.Chat {

    /**
     * This is read from device info on each access, so it follows reconnection.
     */
    override val isSupportText: Boolean
        get() = connector.featureConfig.deviceInfo
            .isSupportFeature(607)
}
