/*
 * Runs one worker thread per session. The worker takes the audio chunks pushed through sendData
 * from a blocking queue and hands each one to a SourceHandler. When the subclass's format is Opus,
 * the worker decodes each chunk first and can pass the decoded blocks through an energy gate. It
 * can also write the PCM output to a record file. start launches the worker, and stop queues an
 * empty end marker behind any pending data. The isStart flag is shared by the calling threads and
 * the worker, so the overridable onStop hook is posted to the main thread once per session. A WAV
 * file gets a zeroed header first, and the real lengths are written back over it at the end.
 */
package com.pritezo.aikit.audio

import android.content.Context
import android.os.Looper
import android.os.Process
import com.pritezo.aikit.AiKit
import com.pritezo.aikit.model.AiAudioFormat
import com.pritezo.opus.tool.OpusDecoder
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import timber.log.Timber

/**
 * Audio source.
 */
@Suppress("unused")
abstract class AiAudioSource(
    val context: Context,
    val energyGateCapable: Boolean = false
) {

    /**
     * The worker thread calls onFormat, onRawData, onData and onFile. onFormat runs once, before
     * the first non-empty chunk. onRawData gets each undecoded chunk, onData gets each output
     * block, and onFile runs after the file is finished. start itself also calls onStop when it
     * refuses to run.
     */
    interface SourceHandler {
        fun onFormat(format: AiAudioFormat)
        fun onRawData(data: ByteArray)

        @Throws(InterruptedException::class)
        fun onData(data: ByteArray)
        fun onStop(throwable: Throwable?)
        fun onFile(file: File)
    }

    /**
     * Whichever of stop or the worker's finally block switches this from true to false is the one
     * that posts the onStop hook.
     */
    private val isStart: AtomicBoolean = AtomicBoolean()

    @Volatile
    private var thread: Thread? = null

    /**
     * The queue is unbounded, so put in sendData does not block. The end marker is matched by
     * identity, so an empty array from a caller is skipped instead of ending the session.
     */
    private val queue: LinkedBlockingQueue<ByteArray> = LinkedBlockingQueue()

    @Volatile
    private var error: Throwable? = null

    /**
     * Counts the bytes written to the file in the current session and feeds the final WAV header.
     */
    private var pcmDataSize: Int = 0

    fun isStarted(): Boolean {
        return isStart.get()
    }

    /**
     * Joins the previous worker only if it is still alive after being stopped, and waits at most
     * one second for it to finish draining.
     */
    fun start(saveFile: Boolean, filePath: String?, handler: SourceHandler) {
        val store = thread
        if (store != null) {
            if (!store.isAlive || isStart.get()) {
                null
            } else {
                store
            }
        } else {
            null
        }?.let {
            // runCatching swallows an interrupt during the join. A worker that is still alive
            // afterwards is rejected by the check further below.
            runCatching {
                it.join(1000)
            }
        }
        if (!isStart.compareAndSet(false, true)) {
            handler.onStop(IllegalStateException("error state when start"))
            return
        }
        if (thread?.isAlive == true) {
            isStart.set(false)
            handler.onStop(IllegalStateException("error thread when start"))
            return
        }
        // Clearing the queue drops chunks and any leftover end marker from the last session, so
        // the new worker does not stop at once.
        error = null
        queue.clear()
        thread = thread {
            var audioFormat: AiAudioFormat? = null
            var opusDecoder: OpusDecoder? = null
            var energyGate: AudioEnergyGate? = null
            var fos: FileOutputStream? = null
            var file: File? = null
            var runException: Throwable? = null
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            try {
                val isWavFile = AiKit.AUDIO_FILE_FORMAT_WAV
                file = if (saveFile) {
                    if (!filePath.isNullOrEmpty()) {
                        AiKit.generateRecordFile(filePath, isWavFile)
                    } else {
                        AiKit.generateRecordFile(context, isWavFile)
                    }
                } else null
                // A failure to create the file is caught by the outer catch and reported through
                // onStop.
                if (saveFile && file == null) {
                    throw IOException()
                }
                file?.let {
                    fos = FileOutputStream(it)
                }
                fos?.apply {
                    pcmDataSize = 0
                    if (isWavFile) {
                        beginWavFile(this)
                    }
                }
                try {
                    while (true) {
                        // Blocks until data arrives. An interrupt leaves the loop through the
                        // InterruptedException handler.
                        val data = queue.take()
                        if (data === END_MARKER) {
                            break
                        }
                        if (data.isEmpty()) {
                            continue
                        }
                        // The format is read lazily at the first non-empty chunk. The decoder uses
                        // 16000 Hz mono, which matches the rate in the WAV header.
                        if (audioFormat == null) {
                            audioFormat = format
                            handler.onFormat(audioFormat)
                            if (audioFormat.isOpus) {
                                opusDecoder = OpusDecoder(16000, 1, 8)
                            }
                            // Noise gate only on the Opus path
                            if (audioFormat.isOpus &&
                                energyGateCapable &&
                                AiKit.CHAT_ENERGY_GATE_ENABLED
                            ) {
                                energyGate = AudioEnergyGate(AiKit.CHAT_ENERGY_GATE_OPEN_DBFS)
                            }
                        }
                        // Exceptions for a single chunk are logged and the loop goes on, so one
                        // bad chunk does not end the session.
                        try {
                            handler.onRawData(data)
                            if (opusDecoder != null) {
                                val blocks = opusDecoder.decode(data, audioFormat.opusFrameSize)
                                if (blocks != null) {
                                    for (block in blocks) {
                                        if (block.isNotEmpty()) {
                                            val out = energyGate?.process(block) ?: block
                                            handler.onData(out)
                                            fos?.write(out)
                                            pcmDataSize += out.size
                                        }
                                    }
                                }
                            } else {
                                handler.onData(data)
                                fos?.write(data)
                                pcmDataSize += data.size
                            }
                        } catch (e: Exception) {
                            Timber.w(e)
                        }
                    }
                } catch (e: InterruptedException) {
                    Timber.w(e)
                    // Restores the interrupt flag that was cleared when take threw.
                    Thread.currentThread().interrupt()
                }
                // The header is rewritten only after a normal or interrupted exit from the loop;
                // an exception skips it.
                fos?.apply {
                    flush()
                    if (isWavFile) endWavFile(this)
                }
                file?.let(handler::onFile)
            } catch (e: Exception) {
                Timber.w(e)
                runException = e
            } finally {
                // The error given to stop takes precedence over the worker's own exception. The
                // hook fires here only if stop has not already fired it.
                handler.onStop(error ?: runException)
                if (isStart.compareAndSet(true, false)) {
                    callOnMainThread {
                        onStop(error ?: runException)
                    }
                }
                opusDecoder?.release()
                runCatching {
                    fos?.close()
                }
            }
        }
        // Posted after the worker exists, so a subclass can begin calling sendData from onStart.
        callOnMainThread {
            onStart()
        }
    }

    open fun onStart() {

    }

    open fun onStop(throwable: Throwable?) {

    }

    /**
     * Data that arrives before start or after stop is dropped.
     */
    fun sendData(data: ByteArray) {
        if (isStart.get()) {
            queue.put(data)
        }
    }

    /**
     * Only the first call per session has an effect. error is set before the marker is queued so
     * the worker sees it, and chunks queued earlier are still processed.
     */
    fun stop(throwable: Throwable? = null) {
        if (isStart.compareAndSet(true, false)) {
            error = throwable
            queue.offer(END_MARKER)
            callOnMainThread {
                onStop(throwable)
            }
        }
    }

    abstract val format: AiAudioFormat

    /**
     * Runs the action directly on the main thread; from any other thread it posts it through the
     * RxAndroid main-thread scheduler.
     */
    private fun callOnMainThread(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.invoke()
        } else AndroidSchedulers.mainThread().scheduleDirect { action.invoke() }
    }

    private fun beginWavFile(fos: FileOutputStream) {
        fos.write(generateWavHeader(0, 0)) // write empty header
        fos.flush()
    }

    /**
     * Seeks back to the start and overwrites the 44-byte header. For example, 32000 bytes of PCM
     * gives a data size of 32000 and a RIFF size of 32036, because the RIFF size excludes its own
     * 8-byte id and length.
     */
    private fun endWavFile(fos: FileOutputStream) {
        fos.channel.position(0)
        fos.write(generateWavHeader(pcmDataSize.toLong(), (pcmDataSize + 36).toLong())) // write correct header
        fos.flush()
    }

    /**
     * All multi-byte fields are little-endian. The format is fixed to 16-bit mono PCM at 16000 Hz,
     * so the byte rate is 16000 × 2 = 32000 and the block align is 2.
     */
    private fun generateWavHeader(totalAudioLen: Long, totalDataLen: Long): ByteArray {
        return byteArrayOf( // RIFF
            'R'.code.toByte(), 'I'.code.toByte(), 'F'.code.toByte(), 'F'.code.toByte(),
            (totalDataLen and 0xff).toByte(), (totalDataLen shr 8 and 0xff).toByte(),
            (totalDataLen shr 16 and 0xff).toByte(), (totalDataLen shr 24 and 0xff).toByte(),
            // WAVE
            'W'.code.toByte(), 'A'.code.toByte(), 'V'.code.toByte(), 'E'.code.toByte(),
            // "fmt "
            'f'.code.toByte(), 'm'.code.toByte(), 't'.code.toByte(), 32.toByte(),
            // size
            16.toByte(), 0.toByte(), 0.toByte(), 0.toByte(),
            // format
            1.toByte(), 0.toByte(),
            // channels
            1.toByte(), 0.toByte(),
            // sample rate
            (16000L and 0xff).toByte(), (16000L shr 8 and 0xff).toByte(), (16000L shr 16 and 0xff).toByte(), (16000L shr 24 and 0xff).toByte(),
            // byte rate
            (32000L and 0xff).toByte(), (32000L shr 8 and 0xff).toByte(), (32000L shr 16 and 0xff).toByte(), (32000L shr 24 and 0xff).toByte(),
            // block align, bits per sample
            2.toByte(), 0.toByte(), 16.toByte(), 0.toByte(),
            // data
            'd'.code.toByte(), 'a'.code.toByte(), 't'.code.toByte(), 'a'.code.toByte(),
            (totalAudioLen and 0xff).toByte(), (totalAudioLen shr 8 and 0xff).toByte(),
            (totalAudioLen shr 16 and 0xff).toByte(), (totalAudioLen shr 24 and 0xff).toByte()
        )
    }

    companion object {
        /**
         * This array's identity is the stop signal, so no other array can stand for it.
         */
        private val END_MARKER = ByteArray(0)
    }
}
