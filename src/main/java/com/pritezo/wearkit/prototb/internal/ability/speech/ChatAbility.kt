/*
 * Chat ability that reuses SpeechAbilityBase for questions, answers and errors and adds only a
 * text-support check.
 */
package com.pritezo.wearkit.prototb.internal.ability.speech

import com.pritezo.wearkit.apis.ability.speech.WKSpeechAiAbility
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.PbDeviceAbility

internal class ChatAbility(
    connector: PbConnector,
) : SpeechAbilityBase(connector), WKSpeechAiAbility.Chat {

    /**
     * Recomputed on every read from connector.configFeature.deviceInfo, so it reflects ability
     * flag 40 at the moment of the call.
     */
    override val isSupportText: Boolean get() {
        return PbDeviceAbility.isAbilityFlagSet(
            connector.configFeature.deviceInfo,
            "connector.configFeature.getDeviceInfo().ability",
            40
        )
    }
}
