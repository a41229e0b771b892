package com.daltenix.eyeEar.helpers

import com.daltenix.eyeEar.data.KeyResult
import com.daltenix.eyeEar.data.SimultaneousInterpretationStreamtrans
import com.daltenix.eyeEar.data.TtsOverseaTask
import com.daltenix.eyeEar.utils.ApiSettings
import com.daltenix.eyeEar.utils.LogUtils
import com.daltenix.eyeEar.utils.RecognitionResultFormatter
import com.daltenix.eyeEar.utils.ReportHelper
import com.daltenix.eyeEar.utils.ServiceType
import com.blankj.utilcode.util.GsonUtils
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionEventArgs
import com.microsoft.cognitiveservices.speech.translation.TranslationSynthesisEventArgs

/**
 * 同声传译辅助类，用于封装同声传译的核心逻辑
 */
class SpeechTranslationHelper {

    /**
     * Implementing the function type lets this writer be passed wherever a (ByteArray) -> Unit
     * audio sink is expected.
     */
    class PushAudioWriter(private val stream: PushAudioInputStream) : (ByteArray) -> Unit {
        fun writeAudio(bytes: ByteArray) {
            stream.write(bytes)
        }

        override fun invoke(bytes: ByteArray) {
            writeAudio(bytes)
        }
    }

    /**
     * Handles partial (recognizing) events; it forwards them without reporting or TTS.
     */
    class StreamRecognizingHandler(
        private val args: TranslationRecognitionEventArgs,
        private val helper: SpeechTranslationHelper,
        private val onRecognized: (String, String, String, Int) -> Unit,
        private val streamtrans: SimultaneousInterpretationStreamtrans,
        private val onTranslated: (reason: String, translations: Map<String, String>, qid: String, sentenceIndex: Int, text: String) -> Unit
    ) {
        fun handle() {
            LogUtils.log("startSimultaneousInterpretationByStream: recognizing reason=${args.result}, index = ${helper.sequenceIndex}")
            // Partial results reuse the current index without advancing it, so they carry the same
            // index as the final result that follows.
            onRecognized(args.result.reason.name, GsonUtils.toJson(args.result), streamtrans.qid ?: "", helper.sequenceIndex)
            onTranslated(
                args.result.reason.name,
                args.result.translations,
                streamtrans.qid ?: "",
                helper.sequenceIndex,
                args.result.text
            )
        }
    }

    /**
     * Handles final stream results; only TranslatedSpeech is processed, other reasons are dropped.
     */
    class StreamRecognizedHandler(
        private val args: TranslationRecognitionEventArgs,
        private val helper: SpeechTranslationHelper,
        private val onRecognized: (String, String, String, Int) -> Unit,
        private val streamtrans: SimultaneousInterpretationStreamtrans,
        private val keyResult: KeyResult,
        private val onTranslated: (reason: String, translations: Map<String, String>, qid: String, sentenceIndex: Int, text: String) -> Unit,
        private val onSynthesized: (audio: ByteArray, reason: String, qid: String, sentenceIndex: Int) -> Unit
    ) {
        fun handle() {
            if (args.result.reason == ResultReason.TranslatedSpeech) {
                LogUtils.log("startSimultaneousInterpretationByStream: recognized reason=${args.result},  index = ${helper.sequenceIndex}")
                // Post-increment keeps the pre-increment value, so the recognized event,
                // translation callback and TTS task all share one sentence index, and the next
                // final result gets the next one.
                val sequence = helper.sequenceIndex++
                onRecognized(args.result.reason.name, GsonUtils.toJson(args.result), streamtrans.qid ?: "", sequence)

                // Overwrites recognitionId for every final sentence, so the metric below reports
                // against this sentence's report.
                helper.recognitionId = ReportHelper.startReport(
                    helper.traceId ?: "",
                    ServiceType.Tts.name,
                    keyResult,
                    null,
                    keyResult.overseasConfig.ak,
                    ApiSettings.ApiKeyProvider.getApiKey()
                )

                onTranslated(
                    args.result.reason.name,
                    args.result.translations,
                    streamtrans.qid ?: "",
                    sequence,
                    args.result.text
                )

                // Metric counts characters across all translations joined together, e.g. "hi" and
                // "你好" give 4.
                ReportHelper.reportMetrics(helper.recognitionId ?: "", null, args.result.translations.values.joinToString(
                    ""
                ).length, null, null)
                val operation1 = args.result.translations
                LogUtils.log("开始tts")
                // Only the first translation's text is synthesized; an empty translations map
                // makes first() throw.
                helper.bufferedSession?.enqueue(
                    TtsOverseaTask(
                        streamtrans.to,
                        operation1.values.first(),
                        streamtrans.qid ?: "",
                        sequence,
                        onSynthesized
                    ))
            }
        }
    }

    class MicRecognizedHandler(
        private val args: TranslationRecognitionEventArgs,
        private val onRecognized: (String, String, String, Int) -> Unit,
        private val streamtrans: SimultaneousInterpretationStreamtrans,
        private val helper: SpeechTranslationHelper,
        private val onTranslated: (reason: String, translations: Map<String, String>, qid: String, sentenceIndex: Int, text: String) -> Unit,
        private val onSynthesized: (audio: ByteArray, reason: String, qid: String, sentenceIndex: Int) -> Unit
    ) {
        fun handle() {
            LogUtils.log("startSimultaneousInterpretationByMicrophone: recognized reason=${args.result?.text}")
            if (args.result.reason == ResultReason.TranslatedSpeech) {
                val operation = args.result.reason.name
                onRecognized(operation, GsonUtils.toJson(args.result), streamtrans.qid ?: "", helper.sequenceIndex)
                onTranslated(operation, args.result.translations, streamtrans.qid ?: "", helper.sequenceIndex, args.result.text)
                val operation1 = args.result.translations
                helper.bufferedSession?.enqueue(
                    TtsOverseaTask(
                        streamtrans.to,
                        operation1.values.first(),
                        streamtrans.qid ?: "",
                        helper.sequenceIndex,
                        onSynthesized
                    ))
                // The index advances only after the recognized, translated and TTS steps have used
                // it, so all three carry the same sentence index.
                helper.sequenceIndex++
            }
            // Speech recognized without a translation is still reported but does not advance the
            // index or queue TTS.
            if (args.result.reason == ResultReason.RecognizedSpeech) {
                onRecognized(args.result.reason.name, GsonUtils.toJson(args.result), streamtrans.qid ?: "", helper.sequenceIndex)
            }
        }
    }

    class MicSynthesizingHandler(
        private val args: TranslationSynthesisEventArgs,
        private val onSynthesized: (audio: ByteArray, reason: String, qid: String, sentenceIndex: Int) -> Unit,
        private val streamtrans: SimultaneousInterpretationStreamtrans,
        private val helper: SpeechTranslationHelper
    ) {
        fun handle() {
            LogUtils.log("startSimultaneousInterpretationByMicrophone: synthesizing reason=${args.result?.let { RecognitionResultFormatter.format(it) }}")
            // Reads the index at synthesis time, not the value used when the sentence was
            // recognized.
            onSynthesized(args.result.audio, args.result.reason.name, streamtrans.qid ?: "", helper.sequenceIndex)
        }
    }
}
