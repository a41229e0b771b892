/*
 * Runs one AudioRecord on its own reader thread until stop clears the flag and the thread
 * reference. The listeners given to onEventChange wrap the recording: onStart runs on the calling
 * thread right after recording starts, and onStop runs on the reader thread after the recorder is
 * released. They must be set before start to take effect.
 */
package com.daltenix.ctc.stream

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

/** Records 16 kHz mono 16-bit PCM from the microphone and hands it on in 40 ms frames. */
class MicroRecordStream {
    companion object {
        const val SAMPLE_RATE = 16000
        /**
         * 16000 / 25 = 640 samples, or 40 ms; at 2 bytes per 16-bit sample that makes 1280 bytes.
         */
        private const val FRAME_BYTES = SAMPLE_RATE / 25 * 2
    }

    private var onStart: () -> Unit = {}
    private var onStop: () -> Unit = {}

    @Volatile
    private var recording = false
    @Volatile
    private var thread: Thread? = null

    fun onEventChange(onStart: () -> Unit, onStop: () -> Unit): MicroRecordStream {
        this.onStart = onStart
        this.onStop = onStop
        return this
    }

    @SuppressLint("MissingPermission")
    fun start(onData: (ByteArray) -> Unit) {
        // A second start while recording is ignored, together with its onData.
        if (recording) return
        val minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(minSize, FRAME_BYTES * 4)
        )
        recording = true
        record.startRecording()
        onStart()
        Thread {
            val buffer = ByteArray(FRAME_BYTES)
            try {
                // The identity check ends an old loop when start runs again right after stop,
                // since the new thread replaces the reference.
                while (recording && thread === Thread.currentThread()) {
                    val n = record.read(buffer, 0, buffer.size)
                    // Each frame is copied because the buffer is reused by the next read; a
                    // negative result, an error code, ends the loop.
                    if (n > 0) onData(buffer.copyOf(n)) else if (n < 0) break
                }
            } finally {
                // The finally block stops and releases the recorder and calls onStop, even when
                // onData throws.
                record.stop()
                record.release()
                onStop()
            }
        }.apply { name = "MicroRecordStream"; thread = this; start() }
    }

    fun stop() {
        recording = false
        thread = null
    }
}
