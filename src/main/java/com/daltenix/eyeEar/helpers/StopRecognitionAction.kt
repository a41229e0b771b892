/*
 * Stops continuous recognition and waits for it to finish, then always reports the session
 * duration, closes the recognizer and configs, and detaches the session from the helper if it is
 * still current.
 */
package com.daltenix.eyeEar.helpers

import com.daltenix.eyeEar.utils.ReportHelper
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import kotlin.jvm.internal.Ref

// Helper to stop recognition and cleanup resources
fun stopRecognitionAction(
    recog: SpeechRecognizer,
    packageName: String?,
    sessionController: Ref.ObjectRef<AudioInputGate>,
    helper: SpeechTranslationHelper,
    audioConfig: AudioConfig?,
    speechConfig: SpeechConfig?
) {
    // Each close runs inside runCatching, so one failing close does not skip the rest; 32000
    // written bytes report as 1000 ms.
    val cleanup = {
        // Reported duration in milliseconds: 16 kHz samples, 2 bytes each
        ReportHelper.reportMetrics(packageName ?: "", (sessionController.element.getBytesWritten().toLong() * 1000 / 16000 / 2).toInt(),null,null, null)
        runCatching { recog.close() }
        runCatching { audioConfig?.close() }
        runCatching { speechConfig?.close() }
        if (helper.sessionController === sessionController.element) {
            // The identity check leaves the helper alone when it now holds a different gate.
            helper.sessionController = null
            helper.sessionJob = null
        }
    }
    try {
        try { recog.stopContinuousRecognitionAsync().get() } catch(e: Exception) { e.printStackTrace() }
    } finally {
        cleanup()
    }
}
