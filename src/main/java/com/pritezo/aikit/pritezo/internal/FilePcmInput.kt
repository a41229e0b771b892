package com.pritezo.aikit.pritezo.internal

import com.pritezo.aikit.audio.AiAudioSource
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit

/**
 * [RecordAudioInput] that reads a region of a PCM file and streams it as
 * [AiAudioSource.SourceHandler.onData] frames on a daemon thread, paced relative to real time.
 *
 * @param range the byte region of [file] to replay.
 * @param speed chunk cadence as a real-time multiple (>1 compresses the gaps between chunks;
 *   <= 0 sends without pacing).
 * @param chunkBytes frame size in bytes.
 */
internal class FilePcmInput(
    private val file: File,
    private val range: PcmRange,
    private val speed: Int = DEFAULT_SPEED,
    private val chunkBytes: Int = CHUNK_BYTES
) : RecordAudioInput {

    @Volatile
    private var stopped = false

    @Volatile
    private var thread: Thread? = null

    override fun start(saveFile: Boolean, filePath: String?, handler: AiAudioSource.SourceHandler) {
        val t = Thread({ pump(handler) }, "Pritezo-FileAsr")
        t.isDaemon = true
        t.start()
        thread = t
    }

    override fun stop() {
        // The flag ends the loop before the next read, and the interrupt cuts a pending sleep
        // short.
        stopped = true
        thread?.interrupt()
    }

    private fun pump(handler: AiAudioSource.SourceHandler) {
        var error: Throwable? = null
        try {
            RandomAccessFile(file, "r").use { raf ->
                raf.seek(range.offset)
                var remaining = range.length
                val buf = ByteArray(chunkBytes)
                val quantumNanos = if (speed > 0) {
                    // Chunk cadence in ms is chunkBytes / 32 / speed with integer division, e.g.
                    // 6400 / 32 = 200 ms, / 4 = 50 ms. A speed above 200 rounds to 0, which
                    // disables pacing.
                    TimeUnit.MILLISECONDS.toNanos(chunkBytes / BYTES_PER_MS / speed)
                } else {
                    0L
                }
                // Deadlines advance from one fixed start, so oversleeping doesn't drift. After
                // falling behind, sleepMs is <= 0 and frames go out back to back until caught up.
                var next = System.nanoTime()
                while (remaining > 0 && !stopped) {
                    // Capped by what is left of the range, so the last frame may be shorter than
                    // chunkBytes.
                    val want = minOf(chunkBytes.toLong(), remaining).toInt()
                    val n = raf.read(buf, 0, want)
                    // The file ended before range.length bytes were read. This still reports a
                    // normal onStop(null).
                    if (n < 0) break
                    remaining -= n
                    // Copy the frame: buf is reused for the next read.
                    handler.onData(buf.copyOf(n))
                    if (quantumNanos > 0) {
                        next += quantumNanos
                        val sleepMs = TimeUnit.NANOSECONDS.toMillis(next - System.nanoTime())
                        if (sleepMs > 0) Thread.sleep(sleepMs)
                    }
                }
            }
        } catch (e: InterruptedException) {
            // Interrupted by stop().
            stopped = true
        } catch (e: Throwable) {
            error = e
        }
        // Report the end of the stream unless stop() ended it without an error.
        if (!stopped || error != null) handler.onStop(error)
    }

    companion object {
        /** Default real-time multiple for the chunk cadence. */
        const val DEFAULT_SPEED = 4

        /** 200 ms of 16 kHz/16-bit/mono PCM. */
        const val CHUNK_BYTES = 6400

        /** Bytes of 16 kHz/16-bit/mono PCM per millisecond. */
        private const val BYTES_PER_MS = 32L
    }
}
