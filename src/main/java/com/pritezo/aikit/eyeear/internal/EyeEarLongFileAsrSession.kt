/*
 * Runs one long-audio transcription request and exposes it as a cold Observable. On each
 * subscription the locale, file path, speaker count and a fresh qid are handed to the injected
 * request function, and its two callbacks become Rx signals. A raw result is parsed by
 * EyeEarLongFileAsrParser: on success it emits every original text, then the speaker result, then
 * completes. A parse failure, an error callback or an exception thrown by request ends the stream
 * with an error.
 */
package com.pritezo.aikit.eyeear.internal

import com.pritezo.aikit.exception.AiOperationException
import com.pritezo.aikit.model.AiAsrResult

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter

import java.util.UUID

internal class EyeEarLongFileAsrSession(
    private val request: (
        language: String,
        filePath: String,
        maxSpeakers: Int,
        qid: String,
        onResult: (String) -> Unit,
        onError: (String, Int) -> Unit
    ) -> Unit,
    private val qidFactory: () -> String = { UUID.randomUUID().toString() }
) {

    // Nothing runs until subscription, and each subscriber sends its own request with its own qid,
    // so subscribing twice submits the file twice.
    fun start(filePath: String, locale: String, maxSpeakers: Int): Observable<AiAsrResult> {
        return Observable.create<AiAsrResult> { emitter ->
            val serializedEmitter = emitter.serialize()
            try {
                request(
                    locale,
                    filePath,
                    maxSpeakers,
                    qidFactory(),
                    { rawResult ->
                        if (!serializedEmitter.isDisposed) {
                            // Results that arrive after the subscriber has disposed are dropped.
                            handleParseResult(serializedEmitter, rawResult)
                        }
                    },
                    { message, code ->
                        if (!serializedEmitter.isDisposed) {
                            // tryOnError is used so that a late error is not delivered after
                            // termination. A blank message becomes SDK_ERROR_MESSAGE, and the code
                            // passes through unchanged.
                            serializedEmitter.tryOnError(
                                AiOperationException(
                                    message = message.ifBlank { SDK_ERROR_MESSAGE },
                                    code = code
                                )
                            )
                        }
                    }
                )
            } catch (throwable: Throwable) {
                // An AiOperationException is forwarded as is. Any other throwable is wrapped as
                // the cause, and its message is kept unless it is null or blank.
                val error = throwable as? AiOperationException
                    ?: AiOperationException(
                        throwable.message?.takeIf { it.isNotBlank() } ?: SDK_ERROR_MESSAGE,
                        throwable
                    )
                serializedEmitter.tryOnError(error)
            }
        }
    }

    private fun handleParseResult(
        emitter: ObservableEmitter<AiAsrResult>,
        rawResult: String
    ) {
        when (val parseResult = EyeEarLongFileAsrParser.parse(rawResult)) {
            is EyeEarLongFileAsrParser.ParseResult.Success -> {
                // Items are emitted in a fixed order: all originalTexts, then the single
                // speakerResult, then completion.
                parseResult.originalTexts.forEach(emitter::onNext)
                emitter.onNext(parseResult.speakerResult)
                emitter.onComplete()
            }

            is EyeEarLongFileAsrParser.ParseResult.Failure -> {
                emitter.tryOnError(parseResult.error)
            }
        }
    }

    private companion object {
        const val SDK_ERROR_MESSAGE = "长音频转写失败"
    }
}
