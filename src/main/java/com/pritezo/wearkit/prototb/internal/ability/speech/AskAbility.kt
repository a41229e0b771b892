/*
 * Question side of the speech AI flow: it inherits sending and the static phase from
 * SpeechAbilityBase and changes only what happens after a final question has been sent.
 */
package com.pritezo.wearkit.prototb.internal.ability.speech

import com.pritezo.wearkit.apis.ability.speech.WKSpeechAiAbility
import com.pritezo.wearkit.apis.model.speech.WKSpeechAiMessage
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.PbDeviceAbility
import io.reactivex.rxjava3.subjects.Subject

internal class AskAbility(
    connector: PbConnector,
    private val messageSubject: Subject<WKSpeechAiMessage>,
) : SpeechAbilityBase(connector), WKSpeechAiAbility.Ask {

    fun isAskSupported(): Boolean {
        return PbDeviceAbility.isAbilityFlagSet(
            connector.configFeature.deviceInfo,
            "connector.configFeature.getDeviceInfo().ability",
            39
        )
    }

    override fun markTarget() {
        // When ability flag 39 is set, the shared phase is left unchanged and nothing is emitted.
        // Otherwise the phase moves to TARGET and message 601 is pushed to messageSubject.
        if (isAskSupported()) return
        phase.set(SpeechEndpoint.TARGET)
        messageSubject.onNext(WKSpeechAiMessage(601))
    }
}
