/*
 * Sends a text question through the inherited sender and, once it completes successfully, pushes a
 * message with code 601 into the shared subject when the caller set emitResult and the device
 * lacks ask support; an erroring Completable skips the push.
 */
package com.pritezo.fitcloud.sdk.internal.ability.speech

import com.pritezo.fitcloud.sdk.apis.ability.speech.FcSpeechAiAbility
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.model.speech.FcSpeechAiMessage
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.subjects.Subject

internal class SpeechAskAbility(
    connector: FcConnectorImpl,
    private val messageSubject: Subject<FcSpeechAiMessage>
) : SpeechMessageSender(connector), FcSpeechAiAbility.Ask {

    /**
     * Read afresh from the device info on every access; with SPEECH_AI_NEW the answer rests solely
     * on ASK_QUESTION_CONFIRM, never on the project name.
     */
    private val isSupported: Boolean
        get() {
            val info = connector.featureConfig.deviceInfo
            return if (info.isSupportFeature(FcDeviceInfo.Feature.SPEECH_AI_NEW)) {
                info.isSupportFeature(FcDeviceInfo.Feature.ASK_QUESTION_CONFIRM)
            } else {
                // Otherwise decided by the project suffix "8544" or "8546"
                val project = info.project
                // takeLast(4) returns the whole string when it is shorter, so a project such as
                // "44" counts as unsupported.
                val suffix = project.takeLast(4)
                suffix == "8544" || suffix == "8546"
            }
        }

    private fun emitAskResult(emitResult: Boolean) {
        if (emitResult && !isSupported) {
            messageSubject.onNext(FcSpeechAiMessage(601))
        }
    }

    /**
     * @param emitResult When true, emits a result message after completion when ask is not supported.
     */
    override fun sendTextQuestion(text: String, emitResult: Boolean): Completable {
        return super.sendTextQuestion(text, emitResult).doOnComplete {
            emitAskResult(emitResult)
        }
    }
}
