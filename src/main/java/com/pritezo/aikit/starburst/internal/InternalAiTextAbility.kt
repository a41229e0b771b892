/*
 * Wraps the SDK's callback-based speech-processing and text-to-image managers as RxJava streams
 * behind AiTextAbility. Translate and summary build up streamed chunks, emit the growing text on
 * each chunk and complete on the chunk marked complete. Tts reads base64 audio out of a single
 * JSON reply, and generateImage resolves with the first image URL returned. Each path turns SDK
 * errors, closes, cancellations and empty results into AiOperationException. Disposing a translate
 * or summary stream calls cancelSplitRequest on the shared manager, which takes no request
 * identifier.
 */
package com.pritezo.aikit.starburst.internal

import com.pellanex.sdk.StarBurstSdk
import com.pellanex.sdk.api.ISplitRequestCallback
import com.pellanex.sdk.api.ITextToImageCallback
import com.pellanex.sdk.api.ITextToSpeechCallback
import com.pellanex.sdk.req.AsrSse
import com.pritezo.aikit.AiTextAbility
import com.pritezo.aikit.exception.AiOperationException
import com.pritezo.aikit.model.AiTextResult
import com.pritezo.aikit.model.AiTtsResult
import com.pritezo.aikit.starburst.StarBurstKit
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import org.json.JSONObject
import timber.log.Timber
import java.util.concurrent.atomic.AtomicReference

private const val TAG = "Star#text"

internal class InternalAiTextAbility : AiTextAbility {

    /**
     * Resolved once, when the object is constructed, and shared by translate, summary and tts.
     */
    private val manager = StarBurstSdk.getInstance().clientApi.speechProcessingManager

    override fun translate(
        text: String,
        originalLocale: String,
        translateLocale: String
    ): Observable<AiTextResult> {
        return Observable.create { emitter ->
            val originalLang = StarBurstKit.foundLanguage(originalLocale)
            val translateLang = StarBurstKit.foundLanguage(translateLocale)
            Timber.tag(TAG).i("translate $originalLocale($originalLang)=>$translateLocale($translateLang) : $text")
            // Each subscription gets its own buffer. Every onNext carries the whole text so far,
            // not the new piece: chunks "Hel" then "lo" emit "Hel", then "Hello".
            var bufferText = ""
            manager.translateByTextWithSplit(
                text,
                originalLang,
                translateLang,
                object : ISplitRequestCallback {
                    override fun onResult(result: AsrSse?) {
                        Timber.tag(TAG).i("translate onResult:$result")
                        if (result != null) {
                            bufferText += result.llmResponse
                            emitter.onNext(AiTextResult(bufferText, result.isComplete))
                            // The final result is emitted before this check, so an empty final
                            // chunk still reaches subscribers as an empty result just before the
                            // "translate empty" error.
                            if (result.isComplete) {
                                if (bufferText.isNotEmpty()) {
                                    emitter.onComplete()
                                } else {
                                    emitter.tryOnError(AiOperationException("translate empty"))
                                }
                            }
                        }
                    }

                    override fun onError(message: String?) {
                        Timber.tag(TAG).i("translate onError:$message")
                        // tryOnError is used because a callback arriving after the stream has
                        // ended or been disposed is then dropped instead of going to RxJava's
                        // global error handler.
                        emitter.tryOnError(AiOperationException(message))
                    }

                    override fun onClose() {
                        Timber.tag(TAG).i("translate onClose")
                        // A close is always reported as a failure. If the final chunk has already
                        // completed the stream, this tryOnError does nothing.
                        emitter.tryOnError(AiOperationException("translate close"))
                    }
                },
            )
            // Runs when the subscriber disposes. It cancels through the manager shared by
            // translate and summary.
            emitter.setCancellable {
                manager.cancelSplitRequest()
            }
        }
    }

    override fun summary(text: String, locale: String): Observable<AiTextResult> {
        return Observable.create { emitter ->
            Timber.tag(TAG).i("summary $locale : $text")
            // Uses the same accumulate-and-complete rules as translate. The locale is only logged
            // and is not passed to the SDK call.
            var bufferText = ""
            manager.summaryByTextWithSplit(
                text,
                object : ISplitRequestCallback {
                    override fun onResult(result: AsrSse?) {
                        Timber.tag(TAG).i("summary onResult:$result")
                        if (result != null) {
                            bufferText += result.llmResponse
                            emitter.onNext(AiTextResult(bufferText, result.isComplete))
                            if (result.isComplete) {
                                if (bufferText.isNotEmpty()) {
                                    emitter.onComplete()
                                } else {
                                    emitter.tryOnError(AiOperationException("summary empty"))
                                }
                            }
                        }
                    }

                    override fun onError(message: String?) {
                        Timber.tag(TAG).i("summary onError:$message")
                        emitter.tryOnError(AiOperationException(message))
                    }

                    override fun onClose() {
                        Timber.tag(TAG).i("summary onClose")
                        // As in translate, a close after completion is ignored because the stream
                        // has already ended.
                        emitter.tryOnError(AiOperationException("summary close",))
                    }
                },
            )
            emitter.setCancellable {
                manager.cancelSplitRequest()
            }
        }
    }

    /**
     * Picks from 62 characters, so a length of 6 gives 62^6 possible values. Each tts call passes
     * a new one as the third argument of textToSpeech.
     */
    private fun randomString(length: Int): String {
        val allowedChars = ('A'..'Z') + ('a'..'z') + ('0'..'9')
        return (1..length).map { allowedChars.random() }.joinToString("")
    }

    override fun tts(
        text: String,
        locale: String,
        voiceType: String?
    ): Observable<AiTtsResult> {
        return Observable.create { emitter ->
            Timber.tag(TAG).i("tts $locale : $text")
            // A null voiceType falls back to the fixed voice below. No cancel action is
            // registered, so disposing only stops delivery and leaves the SDK request running.
            manager.textToSpeech(
                "YOUR_APP_ID",
                text,
                randomString(6),
                1F,
                voiceType ?: "zh_female_vv_uranus_bigtts",
                "pcm",
                object : ITextToSpeechCallback {
                    override fun onError(code: Int, message: String?) {
                        emitter.tryOnError(AiOperationException(message, code = code))
                    }

                    override fun onResult(result: String?) {
                        // Audio data is only taken from "resp.data" when "msg" reports success
                        val dataBase64 = if (!result.isNullOrEmpty()) {
                            try {
                                val json = JSONObject(result)
                                if (json.optString("msg") == "success") {
                                    json.optJSONObject("resp")?.optString("data")
                                } else {
                                    null
                                }
                            } catch (e: Exception) {
                                // A reply that is not valid JSON is logged and then handled the
                                // same way as a missing data field.
                                Timber.tag(TAG).w(e)
                                null
                            }
                        } else {
                            null
                        }
                        // A reply shaped like {"msg":"success","resp":{"data":"..."}} emits that
                        // data and completes. Any other reply, including an empty data field,
                        // fails with "tts empty". The first result always ends the stream.
                        if (!dataBase64.isNullOrEmpty()) {
                            emitter.onNext(AiTtsResult(data = dataBase64))
                            emitter.onComplete()
                        } else {
                            emitter.tryOnError(AiOperationException("tts empty"))
                        }
                    }
                },
            )
        }
    }

    override fun generateImage(
        prompt: String,
        width: Int,
        height: Int,
        vendorStyle: String?
    ): Single<String> {
        return Single.create { emitter ->
            Timber.tag(TAG).i("generateImage ${width}x$height : $prompt")
            // This local manager shadows the class-level speech manager. It is looked up again on
            // each call.
            val manager = StarBurstSdk.getInstance().clientApi.textToImageManager
            // The task id only exists once onCreated has run, and the cancel action reads it
            // later, so it is kept in an AtomicReference that both callbacks and disposal can
            // reach.
            val taskId = AtomicReference<String?>(null)
            manager.startTextToImage(
                prompt,
                1,
                width,
                height,
                object : ITextToImageCallback {
                    // Named taskId2 so it does not shadow the outer taskId reference it is stored
                    // into.
                    override fun onCreated(taskId2: String?) {
                        taskId.set(taskId2)
                        Timber.tag(TAG).i("generateImage created taskId=$taskId2")
                    }

                    // Progress is only logged. The Single emits nothing until onSuccess, onError
                    // or onCanceled.
                    override fun onProcessing(taskId: String?, progress: Int) {
                        Timber.tag(TAG).d("generateImage processing $progress")
                    }

                    override fun onCanceled(taskId: String?, byUser: Boolean) {
                        emitter.tryOnError(AiOperationException("generateImage canceled"))
                    }

                    override fun onError(taskId: String?, code: Int, message: String?) {
                        emitter.tryOnError(AiOperationException(message, code = code))
                    }

                    override fun onSuccess(taskId: String?, imageUrls: List<String>?) {
                        // Only the first URL is used. A null list, an empty list or a blank first
                        // URL all end in the "generateImage empty result" error.
                        val url = imageUrls?.firstOrNull()
                        if (url != null && url.isNotBlank()) {
                            emitter.onSuccess(url)
                        } else {
                            emitter.tryOnError(AiOperationException("generateImage empty result"))
                        }
                    }
                }
            )
            emitter.setCancellable {
                // If disposal happens before onCreated has supplied an id, there is nothing to
                // cancel and this does nothing.
                taskId.get()?.let { manager.cancelTextToImage(it) }
            }
        }
    }
}
