/*
 * Records from the microphone with AudioRecord on an RxJava I/O thread and emits each read as a
 * new array. Each subscription opens its own recorder, which cancellation stops and releases. The
 * blocking loop ends on disposal or when read returns an error code. pause and resume only gate
 * emission: the recorder keeps reading while paused, and those bytes are dropped and not counted
 * in durationMs.
 */
package com.pritezo.wearkit.base.utils.speech

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Speech from the phone's microphone: 16-bit mono PCM at [sampleRateHz].
 */
class PhoneMicReader(
    @Suppress("unused") private val context: Context,
    private val sampleRateHz: Int = 16000,
) : SpeechReader {

    private val paused = AtomicBoolean(false)
    private val bytesRead = AtomicLong(0)

    @SuppressLint("MissingPermission")
    override fun read(): Observable<ByteArray> = Observable.create<ByteArray> { emitter ->
        val minBuffer = AudioRecord.getMinBufferSize(sampleRateHz, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // getMinBufferSize can return a negative error code, and maxOf then falls back to 2048
        // bytes.
        val bufferSize = maxOf(minBuffer, 2048)
        val recorder = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateHz, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, bufferSize)
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            emitter.tryOnError(IllegalStateException("AudioRecord not initialized"))
            return@create
        }
        emitter.setCancellable {
            runCatching { recorder.stop() }
            recorder.release()
        }
        recorder.startRecording()
        val buffer = ByteArray(bufferSize)
        while (!emitter.isDisposed) {
            val n = recorder.read(buffer, 0, buffer.size)
            if (n < 0) {
                emitter.tryOnError(IllegalStateException("AudioRecord read $n"))
                break
            }
            if (n > 0 && !paused.get()) {
                bytesRead.addAndGet(n.toLong())
                // copyOf keeps each emitted chunk apart from buffer, which the next read
                // overwrites.
                emitter.onNext(buffer.copyOf(n))
            }
        }
    }.subscribeOn(Schedulers.io())

    override fun pause() {
        paused.set(true)
    }

    override fun resume() {
        paused.set(false)
    }

    /**
     * Two bytes a sample: at 16000 Hz, 64000 counted bytes give 64000 * 1000 / 32000 = 2000 ms.
     */
    override fun durationMs(): Long = bytesRead.get() * 1000L / (sampleRateHz * 2L)
}
