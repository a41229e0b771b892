/*
 * Streams mono 16-bit PCM from a Bluetooth SCO link as byte-array chunks through an RxJava
 * Observable, and counts the emitted bytes so elapsed recording time can be reported. read()
 * switches the audio mode, registers a receiver for SCO state broadcasts, starts SCO and arms a
 * connect timeout. A non-sticky CONNECTED, or a sticky CONNECTED that survives a short delay,
 * opens an AudioRecord and starts a reader thread. pause() and resume() share stateLock with that
 * thread to stop or restart the recorder, and share waitLock to park and wake it. Disposal, error
 * or completion runs releaseResources once to undo everything.
 */
package com.pritezo.wearkit.base.utils.speech

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import timber.log.Timber

/**
 * 通过蓝牙 SCO 通道录音的 [SpeechReader]。
 *
 * 发出的字节：未编码的 16-bit PCM、单声道。
 *
 * 时长按 `bytesRead / bytesPerSecond` 计算，其中
 * `bytesPerSecond = sampleRateHz * channels * 2`（这里为 16-bit 单声道）。
 *
 * @param context 用于获取 AudioManager 以及注册 SCO 状态广播
 */
class ScoReader(
    private val context: Context,
    private val sampleRateHz: Int = DEFAULT_SAMPLE_RATE_HZ,
) : SpeechReader {

    companion object {
        private const val TAG = "ScoReader"
        private const val DEFAULT_SAMPLE_RATE_HZ = 16000
        // 读取缓冲区大小的下限（字节）。
        private const val MIN_BUFFER_BYTES = 2048
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT

        // 等待 SCO 进入 CONNECTED 状态的最长时间。
        private const val CONNECT_TIMEOUT_MS = 10_000L

        // 收到粘性 CONNECTED 广播后，延迟确认并打开 AudioRecord 的时间。
        private const val STICKY_START_DELAY_MS = 800L
    }

    /**
     * 当前已发布的 AudioRecord，供 [pause]/[resume] 及读取线程使用。
     */
    @Volatile private var recorder: AudioRecord? = null

    private val audioManager: AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Never reset, so read() can succeed on only one subscription per instance; any later
     * subscription gets an IllegalStateException even after the first stream has ended.
     */
    private val started = AtomicBoolean(false)
    /**
     * Set by pause() before capture begins, this makes openRecorder publish the recorder without
     * starting it, leaving resume() to start it.
     */
    private val paused = AtomicBoolean(false)

    // waitLock：读取线程在暂停期间在此等待；stateLock：保护 recorder 的发布与启停。
    private val waitLock = Object()
    private val stateLock = Any()

    /**
     * Counts only bytes actually passed to onNext and is never cleared, so it keeps growing across
     * pause and resume.
     */
    private val bytesRead = AtomicLong(0)

    override fun durationMs(): Long {
        // bytesPerSecond = sampleRate * channelCount * (bitsPerSample / 8)
        val bytesPerSecond = sampleRateHz.toLong() * 1L * 2L
        // At the default 16000 Hz this divides by 32000 bytes per second, so 64000 bytes gives
        // 2000 ms; integer division truncates, so 31999 bytes gives 999 ms.
        return bytesRead.get() * 1000L / bytesPerSecond
    }

    override fun read(): Observable<ByteArray> = Observable.create { source ->
        // The read thread and the main-thread receiver both signal, so signals go through one
        // serialized emitter.
        val emitter = source.serialize()
        if (!started.compareAndSet(false, true)) {
            emitter.onError(IllegalStateException("ScoReader already started"))
            return@create
        }

        // 读取线程、SCO 接收器和已发布的录音机，供清理时释放。
        var captureThread: Thread? = null
        var scoReceiver: BroadcastReceiver? = null
        var capturedRecorder: AudioRecord? = null
        // Makes releaseResources run once, and is rechecked by the timeout, by openRecorder and by
        // the reader loop so that no step runs after teardown.
        val cleanup = AtomicBoolean(false)
        // 记录是否已进入 [openRecorder]；超时 Runnable 与 DISCONNECTED 处理据此判断。
        val captureStarted = AtomicBoolean(false)
        // 主线程 Handler，用于连接超时与粘性广播后的延迟打开。
        val mainHandler = Handler(Looper.getMainLooper())
        // Runs on the main looper CONNECT_TIMEOUT_MS after SCO is requested, and errors the stream
        // only if no recorder was opened by then.
        val connectTimeoutRunnable = Runnable {
            if (captureStarted.get() || cleanup.get() || emitter.isDisposed) return@Runnable
            Timber.tag(TAG).w("sco connect timeout after %dms", CONNECT_TIMEOUT_MS)
            emitter.onError(
                TimeoutException("SCO connect timeout after ${CONNECT_TIMEOUT_MS}ms")
            )
        }

        // Detaches the recorder under stateLock before stopping it, so pause(), resume() and
        // openRecorder cannot touch it afterwards. It then wakes and interrupts the reader, stops
        // and releases the recorder, unregisters the receiver, and returns SCO and the audio mode
        // to normal. Each of these steps is wrapped separately, so one failure does not skip the
        // rest.
        fun releaseResources() {
            if (!cleanup.compareAndSet(false, true)) return
            // The null token removes both the connect timeout and any pending sticky open.
            mainHandler.removeCallbacksAndMessages(null)
            val rec = synchronized(stateLock) {
                recorder = null
                capturedRecorder.also { capturedRecorder = null }
            }
            // Wakes a reader parked in the paused wait so that it sees cleanup and exits its loop.
            synchronized(waitLock) { waitLock.notifyAll() }
            captureThread?.interrupt()
            captureThread = null
            try {
                rec?.let {
                    if (it.recordingState == AudioRecord.RECORDSTATE_RECORDING) it.stop()
                }
            } catch (_: Throwable) {
                // stop() 失败时仍继续在下面释放。
            }
            try {
                rec?.release()
            } catch (_: Throwable) {
            }
            scoReceiver?.let {
                try {
                    context.unregisterReceiver(it)
                } catch (_: Throwable) {
                }
            }
            scoReceiver = null
            try {
                audioManager.stopBluetoothSco()
                audioManager.isBluetoothScoOn = false
                audioManager.mode = AudioManager.MODE_NORMAL
            } catch (_: Throwable) {
            }
        }

        // Called on the main thread, either from the receiver or from the delayed sticky runnable;
        // captureStarted lets only the first call go past the guards.
        fun openRecorder() {
            if (cleanup.get() || emitter.isDisposed) return
            if (!captureStarted.compareAndSet(false, true)) return
            mainHandler.removeCallbacks(connectTimeoutRunnable)
            val rawMinSize = AudioRecord.getMinBufferSize(
                sampleRateHz,
                CHANNEL_CONFIG,
                AUDIO_FORMAT
            )
            // A zero or negative result is an error code for an unsupported rate or format, not a
            // size.
            if (rawMinSize <= 0) {
                if (!emitter.isDisposed) {
                    emitter.onError(
                        IllegalStateException(
                            "AudioRecord.getMinBufferSize failed: $rawMinSize"
                        )
                    )
                }
                return
            }
            // For example, a minimum of 1280 becomes 2048, while a minimum of 3840 stays 3840.
            val bufferSize = rawMinSize.coerceAtLeast(MIN_BUFFER_BYTES)

            val candidate = try {
                AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    sampleRateHz,
                    CHANNEL_CONFIG,
                    AUDIO_FORMAT,
                    bufferSize,
                )
            } catch (t: Throwable) {
                if (!emitter.isDisposed) emitter.onError(t)
                return
            }

            // Creation can fail without throwing, leaving the object uninitialized; that object is
            // freed here before the error is reported.
            if (candidate.state != AudioRecord.STATE_INITIALIZED) {
                candidate.release()
                if (!emitter.isDisposed) {
                    emitter.onError(IllegalStateException("AudioRecord init failed"))
                }
                return
            }

            // 在 stateLock 下发布录音机；若此时已清理或已取消，则不发布并释放候选录音机。
            val rec = try {
                // Holding stateLock while checking cleanup and publishing means releaseResources
                // either sees capturedRecorder and frees it, or this block sees cleanup and skips
                // publishing.
                synchronized(stateLock) {
                    if (cleanup.get() || emitter.isDisposed) {
                        null
                    } else {
                        if (!paused.get()) candidate.startRecording()
                        capturedRecorder = candidate
                        recorder = candidate
                        candidate
                    }
                }
            } catch (t: Throwable) {
                try {
                    candidate.release()
                } catch (_: Throwable) {
                }
                if (!emitter.isDisposed) emitter.onError(t)
                return
            }
            // A null here means teardown won the race, so the unpublished candidate must be freed
            // locally.
            if (rec == null) {
                candidate.release()
                return
            }

            val thread = Thread({
                val buffer = ByteArray(bufferSize)
                try {
                    while (!cleanup.get() && !Thread.currentThread().isInterrupted) {
                        if (paused.get()) {
                            // 暂停时停止录音，并等待 resume() 或清理。
                            synchronized(stateLock) {
                                // paused is rechecked under the lock because resume() may have
                                // cleared it and restarted the recorder in between.
                                if (paused.get()) recorder?.stopIfRecording()
                            }
                            synchronized(waitLock) {
                                // The loop absorbs spurious wakeups; resume() and releaseResources
                                // both notify waitLock.
                                while (paused.get() && !cleanup.get()) {
                                    try { waitLock.wait() } catch (_: InterruptedException) {
                                        // 重新设置中断状态，以便外层循环退出。
                                        Thread.currentThread().interrupt()
                                        break
                                    }
                                }
                            }
                            continue
                        }
                        val read = rec.read(buffer, 0, buffer.size)
                        when {
                            read > 0 -> {
                                // 已取消、暂停或清理时不再发射。
                                if (!emitter.isDisposed && !paused.get() && !cleanup.get()) {
                                    bytesRead.addAndGet(read.toLong())
                                    // The copy trims the data to the bytes read and gives each
                                    // emission its own array, because the buffer is reused on the
                                    // next read; a 640-byte read emits a 640-byte array.
                                    emitter.onNext(buffer.copyOf(read))
                                }
                            }
                            // A negative read while paused or cleaning up just loops back to the
                            // pause wait or to the exit check.
                            read < 0 -> {
                                // 暂停或清理期间的负值不视为错误。
                                if (!paused.get() && !cleanup.get()) {
                                    if (!emitter.isDisposed) {
                                        emitter.onError(
                                            IllegalStateException("AudioRecord.read error: $read")
                                        )
                                    }
                                    return@Thread
                                }
                            }
                        }
                    }
                } catch (t: Throwable) {
                    if (!emitter.isDisposed) emitter.onError(t)
                }
            }, "ScoReadThread")
            thread.start()
            // Assigned only after start(), so a teardown between those two calls leaves this
            // thread uninterrupted and it exits through the cleanup check instead.
            captureThread = thread
        }

        val stickyOpenRunnable = Runnable {
            Timber.tag(TAG).i("sticky CONNECTED confirmed")
            openRecorder()
        }

        fun onScoState(state: Int, sticky: Boolean) {
            Timber.tag(TAG).i("sco state=$state sticky=$sticky")
            when {
                // The sticky broadcast replays the last recorded state at registration and may be
                // stale, so CONNECTED is trusted only if no live broadcast cancels it within
                // STICKY_START_DELAY_MS.
                sticky -> when (state) {
                    // 粘性 CONNECTED：延迟后再确认并打开录音机。
                    AudioManager.SCO_AUDIO_STATE_CONNECTED -> {
                        mainHandler.postDelayed(stickyOpenRunnable, STICKY_START_DELAY_MS)
                    }
                    else -> { /* ignore */ }
                }
                else -> {
                    // 非粘性广播：取消尚未执行的粘性打开。
                    mainHandler.removeCallbacks(stickyOpenRunnable)
                    when (state) {
                        AudioManager.SCO_AUDIO_STATE_CONNECTED ->
                            openRecorder()
                        // A disconnect before capture is ignored and left to the timeout. After
                        // capture, completion disposes the emitter, which runs releaseResources.
                        AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> {
                            if (captureStarted.get() && !emitter.isDisposed) {
                                emitter.onComplete()
                            }
                        }
                        // 其他状态：继续等待后续广播或超时。
                        else -> { /* keep waiting */ }
                    }
                }
            }
        }

        // Registered before any resource is acquired, so an error, completion or disposal at any
        // later point releases what was set up.
        emitter.setCancellable { releaseResources() }

        try {
            // 在 startBluetoothSco() 之前切换到 MODE_IN_COMMUNICATION。
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, intent: Intent?) {
                    // A missing extra maps to -1, which falls into the keep-waiting branch.
                    val state = intent?.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1) ?: -1
                    onScoState(state, isInitialStickyBroadcast)
                }
            }
            scoReceiver = receiver
            ContextCompat.registerReceiver(
                context,
                receiver,
                IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            audioManager.startBluetoothSco()
            audioManager.isBluetoothScoOn = true
            mainHandler.postDelayed(connectTimeoutRunnable, CONNECT_TIMEOUT_MS)
        } catch (t: Throwable) {
            Timber.tag(TAG).w(t, "sco open error")
            if (!emitter.isDisposed) emitter.onError(t)
        }
    }

    /**
     * Holding stateLock keeps this from interleaving with openRecorder's publish step or with the
     * reader's stop.
     */
    override fun pause() {
        synchronized(stateLock) {
            paused.set(true)
            recorder?.stopIfRecording()
        }
    }

    /**
     * The flag is cleared before notifyAll so that the woken reader sees paused as false. A failed
     * startRecording is swallowed, and the reader's next read then reports it.
     */
    override fun resume() {
        synchronized(stateLock) {
            paused.set(false)
            recorder?.let { rec ->
                try { rec.startRecording() } catch (_: Throwable) { }
            }
        }
        synchronized(waitLock) { waitLock.notifyAll() }
    }

}

/**
 * Stops only while recording, so repeated pause calls on an already stopped recorder do nothing.
 */
private fun AudioRecord.stopIfRecording() {
    if (recordingState == AudioRecord.RECORDSTATE_RECORDING) stop()
}
