/*
 * Chat ability whose sending is inherited from SpeechMessageSender; it only adds text support,
 * read afresh from the connected device's CHAT_SUPPORT_TEXT feature flag on every access.
 */
package com.pritezo.fitcloud.sdk.internal.ability.speech

import com.pritezo.fitcloud.sdk.apis.ability.speech.FcSpeechAiAbility
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo

internal class SpeechChatAbility(connector: FcConnectorImpl) : SpeechMessageSender(connector),
    FcSpeechAiAbility.Chat {

    override val isSupportText: Boolean
        get() = connector.featureConfig.deviceInfo
            .isSupportFeature(FcDeviceInfo.Feature.CHAT_SUPPORT_TEXT)
}
