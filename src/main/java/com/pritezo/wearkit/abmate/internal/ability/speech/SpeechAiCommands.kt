package com.pritezo.wearkit.abmate.internal.ability.speech

import com.pritezo.wearkit.abmate.internal.InternalConnector
import com.pritezo.wearkit.apis.exception.WKOperationException
import io.reactivex.rxjava3.core.Completable

/** Whether the device offers AI chat: it reports a non-zero AI chat support. */
internal fun isAbMateSpeechAiSupport(connector: InternalConnector): Boolean =
    (connector.abMateRepository.aiChatSupport.value ?: 0) != 0

internal object SpeechAiCommands {

    /** Tells the device that the phone's AI service is signed in. */
    fun setAiServiceAuthed(connector: InternalConnector): Completable = Completable.create { emitter ->
        connector.abMateManager.setAiServiceAuthed(
            onSuccess = { emitter.onComplete() },
            onFail = { emitter.tryOnError(WKOperationException(WKOperationException.ERROR_UNKNOWN)) },
        )
    }
}
