/*
 * Wraps EApiCore's callback requests for translation, meeting summary and speech synthesis in
 * RxJava Observables, so each subscription sends a fresh request. The text requests map the
 * caller's locale through EyeEarKit and parse the JSON reply's data object. They emit one complete
 * AiTextResult, or fail with AiOperationException when the field they need is missing, empty or
 * unparsable. Speech synthesis emits each non-empty audio chunk as it arrives. EyeEarTtsSupport
 * then decides from the finish flag and whether any audio was seen. Errors go through tryOnError,
 * so a failure after disposal does not reach RxJava's global error handler.
 */
package com.pritezo.aikit.eyeear.internal

import com.daltenix.eyeEar.apis.EApiCore
import com.daltenix.eyeEar.data.MeetingSummaryBody
import com.daltenix.eyeEar.data.Text2AudioSilkyBody
import com.daltenix.eyeEar.data.TranslateBody
import com.pritezo.aikit.AiTextAbility
import com.pritezo.aikit.eyeear.EyeEarKit
import com.pritezo.aikit.exception.AiOperationException
import com.pritezo.aikit.model.AiTextResult
import com.pritezo.aikit.model.AiTtsResult
import io.reactivex.rxjava3.core.Observable
import org.json.JSONObject
import timber.log.Timber

/**
 * Text abilities backed by EApiCore: translation ([translate]), meeting summary ([summary])
 * and TTS ([tts]).
 */
internal class InternalAiTextAbility : AiTextAbility {

    companion object {
        const val TAG = "Ear#text"
    }

    /**
     * One EApiCore instance, taken once per ability object, serves all three requests.
     */
    private val manager = EApiCore.get()

    override fun translate(
        text: String,
        originalLocale: String,
        translateLocale: String
    ): Observable<AiTextResult> {
        // Nothing is sent until subscription, and every subscriber triggers its own
        // translateOverseas call.
        return Observable.create { emitter ->
            val oLang = EyeEarKit.foundTranslateLanguage(originalLocale)
            val tLang = EyeEarKit.foundTranslateLanguage(translateLocale)
            Timber.tag(TAG).i("translate $originalLocale($oLang)=>$translateLocale($tLang) : $text")
            // No separate error callback is passed here, so a reply without a non-empty data.text
            // is the only path that ends this stream with an error.
            manager.translateOverseas(TranslateBody(text, oLang, tLang)) { callback ->
                Timber.tag(TAG).i("translate result:$callback")
                // Parse defensively: data.text, any parse failure is treated as empty.
                val translated = kotlin.runCatching {
                    JSONObject(callback).optJSONObject("data")?.optString("text")
                }.getOrNull()
                if (translated.isNullOrEmpty()) {
                    emitter.tryOnError(AiOperationException("translate empty"))
                } else {
                    emitter.onNext(AiTextResult(text = translated, isComplete = true))
                    emitter.onComplete()
                }
            }
        }
    }

    override fun summary(
        text: String,
        locale: String
    ): Observable<AiTextResult> {
        return Observable.create { emitter ->
            Timber.tag(TAG).i("summary $locale : $text")
            // Unlike translate, this call takes an error callback whose message becomes the
            // exception text. The result callback still fails the stream when data.resultTxt is
            // missing or empty.
            manager.queryMeetingSummary(
                MeetingSummaryBody(14, text, EyeEarKit.foundLocaleLanguage(locale)),
                { msg ->
                    Timber.tag(TAG).i("summary onError:$msg")
                    emitter.tryOnError(AiOperationException(msg))
                }
            ) { callback ->
                Timber.tag(TAG).i("summary onResult:$callback")
                val summary = kotlin.runCatching {
                    JSONObject(callback).optJSONObject("data")?.optString("resultTxt")
                }.getOrNull()
                if (summary.isNullOrEmpty()) {
                    emitter.tryOnError(AiOperationException("summary empty"))
                } else {
                    emitter.onNext(AiTextResult(text = summary, isComplete = true))
                    emitter.onComplete()
                }
            }
        }
    }

    override fun tts(
        text: String,
        locale: String,
        voiceType: String?
    ): Observable<AiTtsResult> {
        return Observable.create { emitter ->
            val config = EyeEarTtsSupport.buildConfig(locale, voiceType)
            // The byte callback sets this and the finish callback reads it, so the finish decision
            // knows whether any non-empty chunk was emitted. This depends on chunks being
            // delivered before the finish callback runs.
            var hasAudioBytes = false
            Timber.tag(TAG).i("tts locale=$locale language=${config.language} vcn=${config.vcn} : $text")
            manager.text2AudioInternalOverseas(
                Text2AudioSilkyBody(text, config),
                { bytes ->
                    if (bytes.isEmpty()) {
                        Timber.tag(TAG).i("tts onByteResult empty")
                    } else {
                        hasAudioBytes = true
                        Timber.tag(TAG).i("tts onByteResult size=${bytes.size}")
                        // Chunks that arrive after the subscriber has disposed are dropped instead
                        // of emitted.
                        if (!emitter.isDisposed) {
                            emitter.onNext(AiTtsResult(bytes))
                        }
                    }
                }
            ) { success ->
                val action = EyeEarTtsSupport.finishAction(
                    finishSuccess = success,
                    hasAudioBytes = hasAudioBytes
                )
                Timber.tag(TAG).i("tts onFinish:$success hasAudioBytes:$hasAudioBytes action:$action")
                when (action) {
                    EyeEarTtsSupport.FinishAction.COMPLETE -> {
                        if (!emitter.isDisposed) {
                            emitter.onComplete()
                        }
                    }

                    EyeEarTtsSupport.FinishAction.ERROR -> {
                        emitter.tryOnError(AiOperationException("tts empty"))
                    }

                    else -> {
                        // Any other action leaves the stream open.
                    }
                }
            }
        }
    }
}
