/*
 * Sends chat text packets to the device through the connector's settings feature. Answers go out
 * as packet type 1 and questions as type 0, both passing the resolver's maxTextLength for this
 * connector as the length argument. Errors are always sent as complete packets with a fixed length
 * argument of 128.
 */
package com.pritezo.fitcloud.sdk.internal.ability.speech

import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.model.speech.FcSpeechAiError
import io.reactivex.rxjava3.core.Completable

internal open class SpeechMessageSender(internal val connector: FcConnectorImpl) {
    open fun sendTextAnswer(text: String, isComplete: Boolean): Completable {
        return connector.settingsFeature.sendChatTextPacket(
            1,
            text,
            isComplete,
            SpeechAiAbilityImpl.RESOLVER.maxTextLength(connector)
        )
    }

    open fun sendTextQuestion(text: String, isComplete: Boolean): Completable {
        return connector.settingsFeature.sendChatTextPacket(
            0,
            text,
            isComplete,
            SpeechAiAbilityImpl.RESOLVER.maxTextLength(connector)
        )
    }

    open fun sendError(type: FcSpeechAiError, text: String): Completable {
        // NETWORK maps to type 2, and every other FcSpeechAiError value falls through to 3.
        val errorNo = when (type) {
            FcSpeechAiError.NETWORK -> 2
            else -> 3
        }
        return connector.settingsFeature.sendChatTextPacket(
            errorNo.toByte(),
            text,
            true,
            128
        )
    }
}
