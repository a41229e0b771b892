/*
 * Shared sending logic for the speech abilities. Questions go out as info type 0, answers as 1,
 * and errors as the type of the current phase. The phase is one static value for all subclasses. A
 * completed final question calls markTarget, a completed final answer resets the phase to SOURCE,
 * and the companion lets callers set it directly.
 */
package com.pritezo.wearkit.prototb.internal.ability.speech

import com.pritezo.wearkit.apis.model.speech.WKSpeechAiError
import com.pritezo.wearkit.base.utils.substringMaxBytes
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.ability.speech.SpeechUtils.aiTextBytesOrDefault
import com.pritezo.wearkit.prototb.internal.ability.speech.SpeechUtils.errorCodeOf
import com.pritezo.wearkit.prototb.internal.ability.speech.SpeechUtils.maxDialTextBytes
import io.reactivex.rxjava3.core.Completable
import java.util.concurrent.atomic.AtomicReference

internal open class SpeechAbilityBase(protected val connector: PbConnector) {

    /**
     * AskAbility overrides this; a finished question goes through markTargetIfDone, so the override
     * decides the phase.
     */
    protected open fun markTarget() = phase.set(SpeechEndpoint.TARGET)

    open fun sendError(type: WKSpeechAiError, text: String): Completable {
        val endpoint = currentPhase
        // SOURCE maps to 0 and TARGET to 1, the same types used for questions and answers. Error
        // text uses maxDialTextBytes, at most 255 bytes, while questions and answers allow up to
        // the 799 default.
        val infoType = when (endpoint) {
            SpeechEndpoint.TARGET -> 1
            SpeechEndpoint.SOURCE -> 0
        }
        val maxBytes = connector.configFeature.deviceInfo.maxDialTextBytes
        return connector.sendAiText(
            infoType = infoType,
            errorCode = type.errorCodeOf(),
            content = text.substringMaxBytes(maxBytes) ?: "",
            completed = true
        )
    }

    /**
     * Partial chunks are sent with completed=false and leave the phase alone. The phase moves only
     * after the final chunk's send completes, so a failed send keeps the old phase.
     */
    open fun sendTextQuestion(text: String, isDone: Boolean): Completable {
        return connector.sendAiText(
            infoType = 0,
            errorCode = 0,
            content = text.substringMaxBytes(connector.configFeature.deviceInfo.aiTextBytesOrDefault) ?: "",
            completed = isDone
        ).doOnComplete { markTargetIfDone(isDone, this) }
    }

    open fun sendTextAnswer(text: String, isDone: Boolean): Completable {
        return connector.sendAiText(
            infoType = 1,
            errorCode = 0,
            content = text.substringMaxBytes(connector.configFeature.deviceInfo.aiTextBytesOrDefault) ?: "",
            completed = isDone
        ).doOnComplete { resetPhaseIfDone(isDone) }
    }

    companion object {
        val currentPhase: SpeechEndpoint
            get() = phase.get()

        fun markSource() = phase.set(SpeechEndpoint.SOURCE)

        fun markTargetPhase() = phase.set(SpeechEndpoint.TARGET)

        fun clearToSource() = phase.set(SpeechEndpoint.SOURCE)

        /**
         * Takes the instance because markTarget is overridable, and the companion has no instance
         * of its own to call it on.
         */
        private fun markTargetIfDone(isDone: Boolean, ability: SpeechAbilityBase) {
            if (isDone) {
                ability.markTarget()
            }
        }

        private fun resetPhaseIfDone(isDone: Boolean) {
            if (isDone) {
                phase.set(SpeechEndpoint.SOURCE)
            }
        }

        /**
         * Starts at SOURCE. One AtomicReference is shared by every subclass instance.
         */
        internal val phase = AtomicReference(SpeechEndpoint.SOURCE)
    }
}
