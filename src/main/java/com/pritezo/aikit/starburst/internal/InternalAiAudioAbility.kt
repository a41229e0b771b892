/*
 * Turns StarBurst speech recognition, with optional translation and translation TTS, into a cold
 * Observable of AiAsrResult. Each subscription installs a new StreamAudioRecorder with the SDK and
 * starts recognition or translation with one callback object. It starts the AiAudioSource only
 * once the recorder reports it has started, then feeds the source's PCM into the recorder. SDK
 * callbacks become OriginalText, TranslateText, TranslateTts, SpeakerResult and OriginalFile
 * items, and params.autoStop decides whether close and errors end the stream. Disposing stops the
 * SDK recorder and the source.
 */
package com.pritezo.aikit.starburst.internal

import android.content.Context
import com.pellanex.sdk.StarBurstSdk
import com.pellanex.sdk.api.ISpeechProcessingCallback
import com.pellanex.sdk.core.recorder.IBaseAudioRecorder
import com.pellanex.sdk.req.TTsFormat
import com.pritezo.aikit.AiAudioAbility
import com.pritezo.aikit.audio.AiAudioSource
import com.pritezo.aikit.exception.AiOperationException
import com.pritezo.aikit.model.AiAsrParams
import com.pritezo.aikit.model.AiAsrResult
import com.pritezo.aikit.model.AiAudioFormat
import com.pritezo.aikit.model.AiTtsResult
import com.pritezo.aikit.starburst.StarBurstKit
import com.google.gson.Gson
import com.pellanex.sdk.core.asr.AsrRes
import io.reactivex.rxjava3.core.Observable
import java.io.File
import timber.log.Timber

class InternalAiAudioAbility(val context: Context) : AiAudioAbility {

    companion object {
        const val TAG = "Star#audio"
    }

    /**
     * Read from the SDK singleton when the ability is constructed; StarBurstKit builds this
     * ability lazily on first access.
     */
    private val manager = StarBurstSdk.getInstance().clientApi.speechProcessingManager

    override fun asr(source: AiAudioSource, params: AiAsrParams): Observable<AiAsrResult> {
        // Cold: each subscription resolves the languages, installs a new recorder and starts a new
        // recognition.
        return Observable.create { emitter ->

            val originalLanguage = StarBurstKit.foundLanguage(params.originalLocale)
            // A null translateLocale selects plain ASR. Otherwise, translation text and
            // translation TTS callbacks are emitted.
            val translationLanguage = params.translateLocale?.let { StarBurstKit.foundLanguage(it) }

            Timber.tag(TAG)
                .i("asr ${params.originalLocale}($originalLanguage)=>${params.translateLocale}($translationLanguage)")

            val listener = object : ISpeechProcessingCallback {
                override fun onVoiceRecord(data: ByteArray?) {
                    Timber.tag(TAG).i("asr onVoiceRecord")
                }

                override fun onStop(reason: String?) {
                    Timber.tag(TAG).i("asr onStop:$reason")
                }

                override fun onRecognizeText(result: AsrRes?) {
                    result ?: return
                    Timber.tag(TAG).i("asr onRecognizeText:${result.definiteIndex},${result.isDefinite},${result.textResult}")
                    emitter.onNext(AiAsrResult.OriginalText(result.definiteIndex, result.textResult, result.isDefinite))
                }

                override fun onTranslateText(result: AsrRes?) {
                    result ?: return
                    val textResult = result.getTranslateResult()
                    Timber.tag(TAG).i("asr onTranslateText:${textResult.definiteIndex},${textResult.isDefinite},${textResult.text}")
                    if (translationLanguage != null) {
                        emitter.onNext(AiAsrResult.TranslateText(textResult.definiteIndex, textResult.text, textResult.isDefinite))
                    }
                }

                // TTS chunks are emitted only when translating with translateTtsRequired, each
                // marked as not last. onLastPackage then sends the item with null data marked as
                // last.
                override fun onTtsResult(id: Int, data: ByteArray?, offset: Int, tag: String?) {
                    data ?: return
                    Timber.tag(TAG).i("asr onTtsResult: id=$id size=${data.size}")
                    if (translationLanguage != null && params.translateTtsRequired) {
                        emitter.onNext(AiAsrResult.TranslateTts(AiTtsResult(data), false))
                    }
                }

                override fun onFileSaved(path: String?) {
                    path ?: return
                    Timber.tag(TAG).i("asr onFileSaved:$path")
                }

                // With autoStop false, neither close nor errors end the stream; it ends only when
                // the subscriber disposes.
                override fun onClose() {
                    Timber.tag(TAG).i("asr onClose")
                    if (params.autoStop) {
                        emitter.onComplete()
                    }
                }

                override fun onLastPackage() {
                    Timber.tag(TAG).i("asr onLastPackage")
                    if (translationLanguage != null && params.translateTtsRequired) {
                        emitter.onNext(AiAsrResult.TranslateTts(AiTtsResult(null), true))
                    }
                }

                override fun onSpeakerResult(result: AsrRes?) {
                    result ?: return
                    Timber.tag(TAG).i("asr onSpeakerResult:$result")
                    // A new Gson serializes the whole AsrRes for each speaker result.
                    val json = Gson().toJson(result)
                    emitter.onNext(AiAsrResult.SpeakerResult(json))
                }

                // Warnings are only logged, and other errors end the stream only with autoStop.
                // tryOnError does not throw when the stream is already disposed.
                override fun onError(code: Int, message: String?) {
                    Timber.tag(TAG).i("asr onError: $code  ,  $message")
                    val isWarning = ErrorCode.isAsrWarning(code)
                    if (!isWarning && params.autoStop) {
                        emitter.tryOnError(AiOperationException(message, code = code))
                    }
                }
            }

            //Use our own recorder
            val audioRecorder = StreamAudioRecorder()
            // The recorder setter is SDK-wide, and chat() also passes its own StreamAudioRecorder
            // to it.
            StarBurstSdk.getInstance().setAudioRecorder(audioRecorder)
            audioRecorder.addRecorderStateListener(object :
                IBaseAudioRecorder.RecorderStateListener {
                override fun onStarted(
                    audioFormat: String,
                    codecFormat: String,
                    opusInputPackageSize: Int,
                    opusOutputPackageSize: Int,
                ) {
                    Timber.tag(TAG).i("asr recorder onStarted")
                    // The source starts only after the SDK reports that the recorder has started,
                    // so no audio is fed before recognition is running. The source's PCM then goes
                    // to fireAudioData.
                    source.start(params.originalFileRequired, params.originalFilePath, object : AiAudioSource.SourceHandler {
                        override fun onData(data: ByteArray) {
                            audioRecorder.fireAudioData(data)
                        }

                        override fun onFile(file: File) {
                            Timber.tag(TAG).i("asr source onFile: ${file.path}")
                            // originalFileRequired is also passed to start, and the file path is
                            // emitted only when it is set.
                            if (params.originalFileRequired) {
                                emitter.onNext(AiAsrResult.OriginalFile(file.path))
                            }
                        }

                        // A source stop always stops the SDK recorder; its error reaches the
                        // subscriber only with autoStop.
                        override fun onStop(throwable: Throwable?) {
                            Timber.tag(TAG).i("asr source onStop: $throwable")
                            manager.stopRecoder()
                            if (throwable != null && params.autoStop) {
                                emitter.tryOnError(AiOperationException(cause = throwable))
                            }
                        }

                        override fun onRawData(data: ByteArray) {
                        }

                        override fun onFormat(format: AiAudioFormat) {
                        }
                    })
                }

                override fun onError(error: String) {
                }

                override fun onStopped() {
                }

                override fun onFileSaved(path: String) {
                }
            })

            // Speaker separation is enabled before either start call.
            manager.enableSpeakerSeparate(true)

            if (translationLanguage != null) {
                manager.startTranslateByAudio(
                    originalLanguage,
                    translationLanguage,
                    params.translateTtsRequired,
                    TTsFormat.PCM, "", listener
                )
            } else {
                manager.startAsrByAudio(false, originalLanguage, TTsFormat.PCM, null, listener)
            }

            // Registered after recognition has started. On dispose it stops the SDK recorder and
            // the source, but leaves the installed recorder in place.
            emitter.setCancellable {
                manager.stopRecoder()
                source.stop()
            }
        }
    }
}
