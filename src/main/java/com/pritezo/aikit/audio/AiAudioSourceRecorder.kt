package com.pritezo.aikit.audio

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.pritezo.aikit.AiKit
import com.pritezo.aikit.model.AiAudioFormat
import kotlin.concurrent.thread
import timber.log.Timber

/**
 * The phone's microphone as an audio source: 16 kHz mono 16-bit PCM read through AudioRecord in
 * 20 ms chunks, from the voice-communication input so that the platform cancels the echo of what
 * the phone plays. With pcmDebug, the captured PCM is also written to a debug file when
 * [AiChatPcmDebugConfig] is enabled. A failure to open or read the microphone stops the source
 * with that error.
 */
class AiAudioSourceRecorder(
    context: Context,
    private val pcmDebug: Boolean = false,
) : AiAudioSource(context) {

    override val format: AiAudioFormat
        get() = AiAudioFormat.PCM

    override fun onStart() {
        super.onStart()
        thread(name = "AiAudioSourceRecorder") { record() }
    }

    @SuppressLint("MissingPermission")
    private fun record() {
        var recorder: AudioRecord? = null
        val debugWriter = if (pcmDebug) {
            AiChatAudioDebugFileWriter.create(context, AiChatAudioSource.XKSMART, AiChatDebugAudioFormat.PCM)
        } else null
        try {
            val minSize = AudioRecord.getMinBufferSize(AiKit.PCM_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            recorder = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                AiKit.PCM_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minSize, CHUNK_BYTES * 4),
            )
            check(recorder.state == AudioRecord.STATE_INITIALIZED) { "microphone not available" }
            recorder.startRecording()
            val buffer = ByteArray(CHUNK_BYTES)
            while (isStarted()) {
                val read = recorder.read(buffer, 0, buffer.size)
                check(read >= 0) { "microphone read failed: $read" }
                if (read > 0) {
                    val chunk = buffer.copyOf(read)
                    debugWriter?.write(chunk)
                    sendData(chunk)
                }
            }
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "recording failed")
            stop(e)
        } finally {
            recorder?.let { runCatching { it.stop() }; it.release() }
            debugWriter?.close()
        }
    }

    private companion object {
        const val TAG = "AiAudioSourceRecorder"

        /** 20 ms of 16 kHz mono 16-bit PCM. */
        const val CHUNK_BYTES = 640
    }
}
