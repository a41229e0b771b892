/*
 * Streams raw PCM audio into the Azure Speech SDK's continuous recognizer and reports partial and
 * final transcripts as JSON strings through caller-supplied callbacks. start builds the config,
 * push stream and recognizer and wires their events to private handlers. write then feeds bytes
 * into the push stream until finishInput closes it, and close stops recognition and releases the
 * SDK objects. The five nullable fields are the state these calls share, so write works only after
 * start and before finishInput or close.
 */
package com.daltenix.tts

import com.daltenix.tts.AsrEngine.AsrStreamEngine
import com.google.gson.JsonObject
import com.microsoft.cognitiveservices.speech.CancellationReason
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognitionCanceledEventArgs
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs
import com.microsoft.cognitiveservices.speech.SpeechRecognitionResult
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream
import java.util.concurrent.TimeUnit

class SpeechAsrStreamEngine(
    private val subscriptionKey: String,
    private val region: String,
    private val language: String
) : AsrStreamEngine {

    /**
     * These fields are null before start and after close; close releases them in the reverse of
     * their creation order.
     */
    private var speechConfig: SpeechConfig? = null
    private var audioStreamFormat: AudioStreamFormat? = null
    private var pushStream: PushAudioInputStream? = null
    private var audioConfig: AudioConfig? = null
    private var recognizer: SpeechRecognizer? = null

    override fun start(
        onResult: (String, Boolean) -> Unit,
        onStopped: () -> Unit,
        onError: (String) -> Unit
    ) {
        SpeechEventLogger.logAsr("MicrosoftAsrStreamEngine", "START", language)
        speechConfig = SpeechConfig.fromSubscription(subscriptionKey, region).also {
            it.speechRecognitionLanguage = language
        }
        // The push stream reads every byte passed to write as 16 kHz, 16-bit, mono PCM.
        audioStreamFormat = AudioStreamFormat.getWaveFormatPCM(16000, 16, 1)
        pushStream = PushAudioInputStream.create(audioStreamFormat)
        audioConfig = AudioConfig.fromStreamInput(pushStream)

        val speechRecognizer = SpeechRecognizer(speechConfig, audioConfig)
        recognizer = speechRecognizer
        // Listeners are attached before recognition starts, so no early event is missed; the
        // handlers run on SDK callback threads.
        speechRecognizer.recognizing.addEventListener { _, event -> handleRecognizing(onResult, event) }
        speechRecognizer.recognized.addEventListener { _, event -> handleRecognized(onResult, event) }
        speechRecognizer.canceled.addEventListener { _, event -> handleCanceled(onError, event) }
        speechRecognizer.sessionStopped.addEventListener { _, _ -> handleSessionStopped(onStopped) }
        // Blocks for up to 30 seconds; on timeout or failure the exception propagates with the
        // fields still set, so close still has objects to release.
        speechRecognizer.startContinuousRecognitionAsync().get(30, TimeUnit.SECONDS)
    }

    override fun write(bytes: ByteArray) {
        // checkNotNull throws IllegalStateException if called before start or after finishInput or
        // close.
        checkNotNull(pushStream).write(bytes)
    }

    override fun finishInput() {
        SpeechEventLogger.logAsr("MicrosoftAsrStreamEngine", "FINISH_INPUT", language)
        val stream = pushStream
        // The field is cleared before closing, so a later finishInput or close does not close the
        // stream a second time; ending the stream lets the recognizer flush final results and stop
        // the session.
        pushStream = null
        stream?.close()
    }

    override fun close() {
        SpeechEventLogger.logAsr("MicrosoftAsrStreamEngine", "CLOSE", language)
        try {
            // Waits up to 10 seconds; the finally block releases resources even if stopping fails,
            // and an exception thrown there replaces the one from stopping.
            recognizer?.stopContinuousRecognitionAsync()?.get(10, TimeUnit.SECONDS)
        } finally {
            // The recognizer is closed first, then the audio config, stream, format and speech
            // config, so dependents go before what they use.
            val resources: List<() -> Unit> = listOfNotNull(
                recognizer?.let { closeable -> { closeable.close() } },
                audioConfig?.let { closeable -> { closeable.close() } },
                pushStream?.let { closeable -> { closeable.close() } },
                audioStreamFormat?.let { closeable -> { closeable.close() } },
                speechConfig?.let { closeable -> { closeable.close() } },
            )

            // Fields are cleared before any close runs, so a repeated close finds nothing to
            // release even if this one throws.
            recognizer = null
            audioConfig = null
            pushStream = null
            audioStreamFormat = null
            speechConfig = null

            // Close every resource; the first failure is thrown with later ones suppressed.
            var error: Exception? = null
            for (closeResource in resources) {
                try {
                    closeResource()
                } catch (e: Exception) {
                    if (error == null) {
                        error = e
                    } else {
                        error.addSuppressed(e)
                    }
                }
            }
            if (error != null) {
                throw error
            }
        }
    }

    private fun handleRecognizing(
        onResult: (String, Boolean) -> Unit,
        event: SpeechRecognitionEventArgs
    ) {
        // Exceptions from the callback are printed and swallowed instead of escaping into the
        // SDK's event thread.
        try {
            SpeechEventLogger.logAsr("MicrosoftAsrStreamEngine", "RECOGNIZING", language)
            onResult(toJson(event.result), false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun handleRecognized(
        onResult: (String, Boolean) -> Unit,
        event: SpeechRecognitionEventArgs
    ) {
        try {
            SpeechEventLogger.logAsr("MicrosoftAsrStreamEngine", "RESULT", language)
            onResult(toJson(event.result), true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun handleCanceled(
        onError: (String) -> Unit,
        event: SpeechRecognitionCanceledEventArgs
    ) {
        try {
            // Only Error cancellations reach onError; for example the error code
            // AuthenticationFailure becomes "ASR_SDK_AuthenticationFailure". Other reasons, such
            // as end of stream, are only logged.
            if (event.reason == CancellationReason.Error) {
                SpeechEventLogger.logAsr(
                    "MicrosoftAsrStreamEngine",
                    "ERROR",
                    language,
                    "errorCode=${event.errorCode.name}"
                )
                onError("ASR_SDK_" + event.errorCode.name)
            } else {
                SpeechEventLogger.logAsr("MicrosoftAsrStreamEngine", "CANCELED", language)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun handleSessionStopped(onStopped: () -> Unit) {
        try {
            SpeechEventLogger.logAsr("MicrosoftAsrStreamEngine", "SESSION_STOPPED", language)
            // Fires when the session ends, for instance after finishInput drains the stream or
            // close stops recognition.
            onStopped()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Null text or resultId becomes an empty string, and displaytext repeats text; offset and
     * duration are the SDK's 100-nanosecond ticks.
     */
    fun toJson(result: SpeechRecognitionResult): String {
        val json = JsonObject()
        json.addProperty("reason", result.reason.name)
        json.addProperty("text", result.text ?: "")
        json.addProperty("displaytext", result.text ?: "")
        json.addProperty("resultId", result.resultId ?: "")
        json.addProperty(
            "recognitionstatus",
            when (result.reason) {
                ResultReason.RecognizingSpeech -> "Recognizing"
                ResultReason.RecognizedSpeech -> "Success"
                ResultReason.NoMatch -> "NoMatch"
                else -> "Failed"
            }
        )
        json.addProperty("offset", result.offset)
        json.addProperty("duration", result.duration)
        json.addProperty("language", language)
        return json.toString()
    }
}
