/*
 * Adapts the EApiCore speech engine to the AiAudioAbility interface by turning its callbacks into
 * RxJava Observables of AiAsrResult. When someone subscribes, asr picks one of two paths.
 * startTranslate runs a simultaneous-interpretation task and feeds its text into an
 * EyeEarStreamingTranslationSession, which asks for draft translations. startAsr runs a plain
 * recognition task and parses each raw result with EyeEarAsrParser. Both paths start the engine
 * task before the AiAudioSource, forward each audio chunk through onData, close the task by
 * writing an empty final chunk on onStop, and undo everything in a cancellable.
 */
package com.pritezo.aikit.eyeear.internal

import android.content.Context
import com.daltenix.eyeEar.apis.EApiCore
import com.daltenix.eyeEar.data.AsrSilkyModel
import com.daltenix.eyeEar.data.SimultaneousInterpretationStreamtrans
import com.daltenix.eyeEar.data.TranslateBody
import com.pritezo.aikit.AiAudioAbility
import com.pritezo.aikit.audio.AiAudioSource
import com.pritezo.aikit.exception.AiOperationException
import com.pritezo.aikit.eyeear.EyeEarKit
import com.pritezo.aikit.eyeear.internal.EyeEarAsrParser.ParseResult
import com.pritezo.aikit.model.AiAsrParams
import com.pritezo.aikit.model.AiAsrResult
import com.pritezo.aikit.model.AiAudioFormat
import com.pritezo.aikit.model.AiTtsResult
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import java.io.File
import timber.log.Timber

internal class InternalAiAudioAbility(val context: Context) : AiAudioAbility {

    /**
     * One engine handle is taken once and shared by the long-file, recognition and interpretation
     * paths.
     */
    private val manager = EApiCore.get()

    /**
     * The session gets only a request lambda; the lambda wraps the language code in AsrSilkyModel
     * and hands the rest, including index, qid and both callbacks, straight to the overseas
     * long-file call.
     */
    private val longFileAsrSession = EyeEarLongFileAsrSession(
        request = { languageCode, filePath, index, qid, onResult, onError ->
            manager.longFileAsrOverseas(
                AsrSilkyModel(languageCode),
                filePath,
                index,
                qid,
                onResult,
                onError
            )
        }
    )

    internal fun fileAsr(
        filePath: String,
        locale: String,
        maxSpeakers: Int
    ): Observable<AiAsrResult> {
        // maxSpeakers goes through unchanged; the long-file session alone builds the returned
        // Observable.
        return longFileAsrSession.start(filePath, locale, maxSpeakers)
    }

    override fun asr(source: AiAudioSource, params: AiAsrParams): Observable<AiAsrResult> {
        // Observable.create puts off all work until subscription, so each subscriber starts its
        // own engine task and audio source.
        return Observable.create(ObservableOnSubscribe { emitter ->
            val langOriginal = EyeEarKit.foundLocaleLanguage(params.originalLocale)
            // A non-null translateLocale selects interpretation plus translation; null selects
            // recognition only.
            if (params.translateLocale != null) {
                //asr + translate
                val langTranslate = EyeEarKit.foundLocaleLanguage(params.translateLocale!!)
                Timber.tag(TAG).i("asr ${params.originalLocale}($langOriginal)=>${params.translateLocale}($langTranslate)")
                startTranslate(source, emitter, langOriginal, langTranslate, params)
            } else {
                //only asr
                Timber.tag(TAG).i("asr ${params.originalLocale}($langOriginal)=>${params.translateLocale}(null)")
                startAsr(source, emitter, langOriginal, params)
            }
        })
    }

    private fun startTranslate(
        source: AiAudioSource,
        emitter: ObservableEmitter<AiAsrResult>,
        langOriginal: String,
        langTranslate: String,
        params: AiAsrParams
    ) {
        // The emitter is serialized because the engine callbacks, the translation replies and the
        // audio source can call it from different threads.
        val serializedEmitter = emitter.serialize()
        // The interpretation task uses foundLocaleLanguage codes, while the draft TranslateBody
        // uses foundTranslateLanguage codes for the same locales.
        val translateSourceLanguage = EyeEarKit.foundTranslateLanguage(params.originalLocale)
        val translateResultLanguage = EyeEarKit.foundTranslateLanguage(params.translateLocale ?: langTranslate)
        val streamingSession = EyeEarStreamingTranslationSession(
            targetLanguage = langTranslate,
            requester = { draftText, onResult ->
                manager.translateOverseas(
                    TranslateBody(draftText, translateSourceLanguage, translateResultLanguage)
                ) { resultSrc ->
                    Timber.tag(TAG).i("translate draft result:$resultSrc")
                    val result =
                        EyeEarStreamingTranslationParser.parseTranslationText(resultSrc)
                    // A null parse is only logged and is still passed on, so the streaming session
                    // gets an answer for every draft it requested.
                    if (result == null) {
                        Timber.tag(TAG).w("translate draft result empty")
                    }
                    onResult(result)
                }
            },
            tryEmit = { result -> if (!serializedEmitter.isDisposed) serializedEmitter.onNext(result) },
            onError = { throwable ->
                Timber.tag(TAG).w(throwable, "translate streaming callback ignored")
            }
        )
        // Native and translated text go to the streaming session, which emits through tryEmit;
        // synthesized audio is emitted only when translateTtsRequired is set.
        manager.startSimultaneosInterpretationOverseasTask(
            simultaneousModel = SimultaneousInterpretationStreamtrans(langOriginal, langTranslate),
            onResultAudioBytes = { bytes, dstStr, type, index ->
                Timber.tag(TAG).i("translate onResultAudioBytes: index=$index size=${bytes.size}")
                if (params.translateTtsRequired) {
                    val translateTts = AiTtsResult(bytes)
                    // Audio chunks carry false; only the empty result sent from onFinish carries
                    // true, marking the end of the audio.
                    serializedEmitter.onNext(AiAsrResult.TranslateTts(translateTts, false))
                }
            },
            onError = { msg ->
                Timber.tag(TAG).i("translate onError: $msg")
                if (params.autoStop) {
                    // With autoStop, an engine error disposes the session and ends the stream;
                    // tryOnError does nothing if the stream has already ended. Without autoStop
                    // the error is only logged and the stream stays open.
                    streamingSession.dispose()
                    serializedEmitter.tryOnError(AiOperationException(msg))
                }
            },
            onSessionStarted = {
                Timber.tag(TAG).i("translate onSessionStarted")
            },
            onSessionStopped = {
                Timber.tag(TAG).i("translate onSessionStopped")
            },
            onResultNative = { dstStr, text, type, index ->
                Timber.tag(TAG).i("translate onNative:index:$index  $text")
                streamingSession.onNative(text, index)
            },
            onResultTranslated = { reason, translations, type, index, originalText ->
                Timber.tag(TAG).i("translate onTranslated:$translations  reason:$reason  index:$index  original:$originalText")
                streamingSession.onTranslationResult(reason, translations, index, originalText)
            },
            onFinish = {
                Timber.tag(TAG).i("translate onFinish")
                if (params.translateTtsRequired) {
                    val fin = AiTtsResult(null)
                    serializedEmitter.onNext(AiAsrResult.TranslateTts(fin, true))
                }
                if (params.autoStop) {
                    // Without autoStop, finishing the task does not complete the stream, so the
                    // subscriber has to dispose it.
                    streamingSession.dispose()
                    serializedEmitter.onComplete()
                }
            }
        )
        // The source starts only after the task has started, so the first onData write goes into a
        // running task.
        source.start(params.originalFileRequired, params.originalFilePath, object : AiAudioSource.SourceHandler {
            override fun onData(data: ByteArray) {
                // false means more audio follows; onStop sends the final empty chunk.
                manager.writeSimultaneousInterpretationToTask(data, false, null)
            }

            override fun onRawData(data: ByteArray) {
                // nothing
            }

            override fun onFormat(format: AiAudioFormat) {
                // nothing
            }

            override fun onFile(file: File) {
                Timber.tag(TAG).i("translate source onFile: ${file.path}")
                // The same originalFileRequired flag tells the source to record a file and decides
                // whether its path is emitted.
                if (params.originalFileRequired) serializedEmitter.onNext(AiAsrResult.OriginalFile(file.path))
            }

            // The empty final write closes the task's input whether or not the source failed; a
            // failure reaches the subscriber only with autoStop.
            override fun onStop(throwable: Throwable?) {
                Timber.tag(TAG).i("translate source onStop: $throwable")
                //finish
                manager.writeSimultaneousInterpretationToTask(ByteArray(0), true, null)
                if (throwable != null && params.autoStop) {
                    streamingSession.dispose()
                    serializedEmitter.tryOnError(AiOperationException(cause = throwable))
                }
            }
        })
        // RxJava runs the cancellable on dispose and also after onComplete or onError, so this
        // cleanup follows every ending. runCatching keeps a failing engine stop from preventing
        // source.stop().
        serializedEmitter.setCancellable {
            streamingSession.dispose()
            runCatching {
                manager.stopSimultaneousInterpretationOverseasToTask(null)
            }
            source.stop()
        }
    }

    private fun startAsr(
        source: AiAudioSource,
        emitter: ObservableEmitter<AiAsrResult>,
        langOriginal: String,
        params: AiAsrParams
    ) {
        // The parser receives this counter and returns the next value. For example, from 0, an
        // OriginalText with nextIndex 1 makes the next result parse with 1. Ignored and stopped
        // results leave it unchanged.
        var originalTextIndex = 0
        val serializedEmitter = emitter.serialize()
        manager.startInternalAsrOverseas(AsrSilkyModel(langOriginal)) { resultSrc ->
            Timber.tag(TAG).i("asr result $resultSrc")
            // Each raw engine string becomes one of four outcomes, and only OriginalText emits
            // data.
            when (val parsed = EyeEarAsrParser.parse(resultSrc, originalTextIndex)) {
                is ParseResult.OriginalText -> {
                    serializedEmitter.onNext(parsed.result)
                    originalTextIndex = parsed.nextIndex
                }
                ParseResult.Ignored -> {
                    // Nothing to emit
                }
                ParseResult.SessionStopped -> {
                    // A stopped session completes the stream only with autoStop; otherwise it
                    // stays open until disposed.
                    if (params.autoStop) serializedEmitter.onComplete()
                }
                is ParseResult.Failure -> {
                    Timber.tag(TAG).w(parsed.error)
                    // With autoStop, parser failures end the stream; otherwise they are only
                    // logged.
                    if (params.autoStop) serializedEmitter.tryOnError(parsed.error)
                }
            }
        }
        source.start(params.originalFileRequired, params.originalFilePath, object : AiAudioSource.SourceHandler {

            override fun onData(data: ByteArray) {
                manager.writeAsrInternalByBytesOverseas(data, false)
            }

            override fun onRawData(data: ByteArray) {
                // nothing
            }

            override fun onFormat(format: AiAudioFormat) {
                // nothing
            }

            override fun onFile(file: File) {
                Timber.tag(TAG).i("asr source onFile: ${file.path}")
                if (params.originalFileRequired) serializedEmitter.onNext(AiAsrResult.OriginalFile(file.path))
            }

            override fun onStop(throwable: Throwable?) {
                Timber.tag(TAG).i("arc source onStop: $throwable")
                //finish
                manager.writeAsrInternalByBytesOverseas(ByteArray(0), true)
                if (throwable != null && params.autoStop) {
                    serializedEmitter.tryOnError(AiOperationException(cause = throwable))
                }
            }
        })
        // The same cleanup as in translation, without a streaming session; runCatching keeps a
        // throwing stop from skipping source.stop().
        serializedEmitter.setCancellable {
            runCatching {
                manager.stopInternalAsrOverseas()
            }
            source.stop()
        }
    }

    internal companion object {
        /**
         * Shared log tag for every Timber call in this class.
         */
        internal const val TAG = "Ear#audio"
    }
}
