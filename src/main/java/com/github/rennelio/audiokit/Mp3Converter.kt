/*
 * Converts the first audio track of a media source into an MP3 file through a four-stage pipeline.
 * The calling thread feeds compressed samples from a MediaExtractor into a MediaCodec decoder. A
 * decode task turns the decoder output into 16-bit sample arrays on one queue, an encode task
 * turns those into MP3 bytes in pooled arrays on a second queue, and a write task streams them to
 * the destination file. The three tasks run on a cached thread pool and share one CancelSignal:
 * each stops looping once the signal is no longer alive and stores any exception in its error
 * field, which convert rethrows at the end. The queues and the pool belong to the converter and
 * are reused by every call, so an isIdle flag allows only one conversion at a time.
 */
package com.github.rennelio.audiokit

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import timber.log.Timber
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteOrder
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * convert media (mp4,aac,m4a,etc) to mp3
 */
class Mp3Converter {

    /**
     * A cached pool creates threads on demand; each convert submits three tasks, so three worker
     * threads run for each conversion.
     */
    private val executors = Executors.newCachedThreadPool()
    /**
     * Created with capacity DEFAULT_QUEUE_SIZE, 32 * 16 = 512. The decode task puts into it and
     * the encode task polls it; it is restarted by every convert.
     */
    private val decodedQueue = StateQueue<DecodedData>(DEFAULT_QUEUE_SIZE)
    /**
     * Filled by the encode task and polled by the write task; like decodedQueue it is shared by
     * all calls and started again by each convert.
     */
    private val encodedQueue = StateQueue<EncodedData>(DEFAULT_QUEUE_SIZE)
    /**
     * Supplies the output arrays for MP3 data. A wrapper's isIdle is false while it waits in
     * encodedQueue and true again once written or dropped; the pool is reset when each convert
     * ends.
     */
    private val byteArrayPool = ByteArrayPool()

    /**
     * Volatile so that the reset in convert's finally block is seen by the next caller; the
     * check-and-set itself runs inside synchronized(this).
     */
    @Volatile
    private var isIdle = true

    init {
        Timber.tag(TAG).i("create")
    }

    /**
     * After shutdown the executor rejects new tasks, so any convert started later fails when
     * submitting; call this only when no more conversions follow.
     */
    fun release() {
        Timber.tag(TAG).i("release")
        executors.shutdown()
    }

    /**
     * converting
     *
     * @param context used for get [srcUri]'s information
     * @param srcUri may like mp4,aac,m4a. use [MediaExtractor.setDataSource]
     * @param dstFile save media to this file
     * @param cancelSignal use it for cancel the call
     * @throws IOException converting
     * @throws IllegalStateException if this [Mp3Converter] is busy.
     */
    @Throws(IOException::class, IllegalStateException::class)
    fun convert(context: Context, srcUri: Uri, dstFile: File, cancelSignal: CancelSignal) {
        Timber.tag(TAG).i("convert %s", srcUri)
        val startTime = System.currentTimeMillis()
        val mediaExtractor = MediaExtractor()
        var mediaCodec: MediaCodec? = null
        // Fallbacks for a track format lacking the sample-rate or channel-count key; the
        // runCatching blocks below keep them in that case.
        var sampleRate = 44100
        var numChannels = 2
        try {
        // Setting the source and probing tracks can throw; the catch releases the extractor before
        // rethrowing so it is not left open.
        mediaExtractor.setDataSource(context, srcUri, null)

        mediaExtractor.run {
            val trackCount = mediaExtractor.trackCount
            Timber.tag(TAG).i("trackCount:%d", trackCount)
            // Only the first track whose MIME type starts with "audio" is used; selecting it makes
            // the extractor return samples from that track alone.
            for (index in 0 until trackCount) {
                val format = mediaExtractor.getTrackFormat(index)
                Timber.tag(TAG).i("track %d format:%s", index, format)
                val mime = format.getString(MediaFormat.KEY_MIME)
                if (mime != null && mime.startsWith("audio")) {
                    // Configured with the track's own format and no surface or crypto, so decoded
                    // output arrives in byte buffers.
                    mediaCodec = MediaCodec.createDecoderByType(mime).apply {
                        configure(format, null, null, 0)
                    }
                    selectTrack(index)
                    runCatching {
                        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    }
                    runCatching {
                        numChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    }
                    break
                }
            }
        }
        } catch (e: Exception) {
            mediaExtractor.release()
            throw e
        }

        // Reached when no audio track exists, for example a video-only source, which ends in
        // IOException("init fail").
        if (mediaCodec == null) {
            mediaExtractor.release()
            throw IOException("init fail")
        }

        // The encoder is created before the busy check, so the busy path below must close it too.
        val mp3Encoder = Mp3Encoder.create(sampleRate, numChannels)
        // Check and set happen under one lock so two concurrent calls cannot both see the
        // converter as idle; the losing call releases what it built and throws.
        synchronized(this) {
            if (!isIdle) {
                mp3Encoder.close()
                mediaCodec.release()
                mediaExtractor.release()
                throw IllegalStateException("converter is busy")
            }
            isIdle = false
        }
        try {
            // isIdle is set just before the try so that the finally block always restores it,
            // even if starting the codec or the queues throws.
            mediaCodec.start()
            // Both queues are started again here because the previous conversion's tasks stopped
            // them.
            decodedQueue.start()
            encodedQueue.start()
            val decodeTask = DecodeTask(cancelSignal, mediaCodec, numChannels, decodedQueue)
            val encodeTask =
                EncodeTask(cancelSignal, decodedQueue, encodedQueue, mp3Encoder, byteArrayPool)
            val writeTask = WriteTask(cancelSignal, dstFile, encodedQueue)

            // The tasks are submitted before reading starts so decoder output is drained while
            // input is fed; if nobody drained it, the decoder could run out of buffers and stop
            // accepting input.
            val decodeFuture = executors.submit(decodeTask)
            val encodeFuture = executors.submit(encodeTask)
            val writeFuture = executors.submit(writeTask)

            // Runs on the calling thread, so convert blocks here until all input is queued,
            // reading is cancelled, or reading fails.
            val readTask = ReadTask(cancelSignal, mediaExtractor, mediaCodec)
            readTask.run()
            try {
                // ReadTask runs on the calling thread, so by now all input, including the
                // end-of-stream marker, has been queued or reading was cancelled. The decoder is
                // then awaited until it has drained its output into the queue; once the conversion
                // is cancelled or has failed, it is cancelled with an interrupt so the call cannot
                // hang on a put into a queue nobody drains.
                while (true) {
                    try {
                        decodeFuture.get(500, TimeUnit.MILLISECONDS)
                        break
                    } catch (e: TimeoutException) {
                        // While the signal is alive each 500 ms timeout just repeats the wait;
                        // once it is not alive the TimeoutException reaches the outer catch and
                        // the decoder task is cancelled.
                        if (!cancelSignal.isAlive) throw e
                    }
                }
            } catch (e: Exception) {
                Timber.tag(TAG).w(e)
                // cancel(true) interrupts the decode thread. Any exception from get, including
                // ExecutionException, also ends up here.
                decodeFuture.cancel(true)
            }
            try {
                // No timeout here: each downstream loop checks the signal and its upstream queue's
                // isUsable(), and the upstream task always calls stop() when it exits.
                encodeFuture.get()
            } catch (e: Exception) {
                Timber.tag(TAG).w(e)
            }

            try {
                writeFuture.get()
            } catch (e: Exception) {
                Timber.tag(TAG).w(e)
            }
            Timber.tag(TAG).i(
                "readSize=%d, decodeSize=%d,encodeSize=%d",
                readTask.readSize,
                decodeTask.decodeSize,
                encodeTask.encodeSize
            )
            // A stage's stored error is rethrown only after all three tasks have finished;
            // anything already written to dstFile is left in place.
            cancelSignal.error?.also {
                throw it
            }
        } finally {
            // Runs after the write task has finished, so no pooled array is still being read when
            // the pool is reset.
            byteArrayPool.reset()
            mediaCodec.release()
            mediaExtractor.release()
            mp3Encoder.close()
            // Restored only after every resource is released, so the next call cannot start while
            // this one is cleaning up.
            isIdle = true
            Timber.tag(TAG).i("convert used time:%d", System.currentTimeMillis() - startTime)
        }
    }

    private class ReadTask(
        private val cancelSignal: CancelSignal,
        private val mediaExtractor: MediaExtractor,
        private val mediaCodec: MediaCodec
    ) : Runnable {
        /**
         * Total compressed bytes handed to the decoder; logged at the end of convert.
         */
        var readSize = 0L
            private set

        override fun run() {
            Timber.tag(TAG).i("ReadTask start")
            var sawInputEOS = false
            try {
                while (cancelSignal.isAlive && !sawInputEOS) {
                    val timeOutUs = 500000L
                    val bufferIndex = mediaCodec.dequeueInputBuffer(timeOutUs)
                    // A negative index means no input buffer became free within 500 ms; the loop
                    // retries while the signal stays alive.
                    if (bufferIndex < 0) {
                        Timber.tag(TAG).w("ReadTask wrong bufferIndex=%d", bufferIndex)
                        continue
                    }
                    var sampleSize = 0
                    var presentationTimeUs: Long = 0
                    val inputBuffer = mediaCodec.getInputBuffer(bufferIndex) ?: continue
                    // A negative size means the extractor has no more samples; an empty buffer
                    // flagged END_OF_STREAM is then queued so the decoder can flush its remaining
                    // output.
                    sampleSize = mediaExtractor.readSampleData(inputBuffer, 0)
                    if (sampleSize < 0) {
                        sawInputEOS = true
                        sampleSize = 0
                    } else {
                        readSize += sampleSize
                        presentationTimeUs = mediaExtractor.sampleTime
                    }
                    mediaCodec.queueInputBuffer(
                        bufferIndex,
                        0,
                        sampleSize,
                        presentationTimeUs,
                        if (sawInputEOS) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
                    )
                    // The extractor advances only after a real sample, never past the end of the
                    // stream.
                    if (!sawInputEOS) {
                        mediaExtractor.advance()
                    }
                }
            } catch (e: Exception) {
                Timber.tag(TAG).w(e)
                cancelSignal.error = e
            }
            Timber.tag(TAG).i("ReadTask finish")
        }
    }


    private class DecodeTask(
        val cancelSignal: CancelSignal,
        val mediaCodec: MediaCodec,
        val numChannels: Int,
        val decodedQueue: StateQueue<DecodedData>
    ) : Runnable {
        /**
         * Total decoded PCM bytes received from the decoder.
         */
        var decodeSize = 0L
            private set
        /**
         * One BufferInfo is reused; each dequeueOutputBuffer call overwrites its size, flags and
         * timestamp.
         */
        private val bufferInfo = MediaCodec.BufferInfo()

        override fun run() {
            Timber.tag(TAG).i("DecodeTask start")
            try {
                while (cancelSignal.isAlive) {
                    val timeOutUs = 500000L
                    val bufferIndex = mediaCodec.dequeueOutputBuffer(
                        bufferInfo,
                        timeOutUs
                    )
                    if (bufferIndex >= 0) {
                        mediaCodec.getOutputBuffer(bufferIndex)?.also { buffer ->
                            decodeSize += bufferInfo.size

                            var left: ShortArray? = null
                            var right: ShortArray? = null
                            var pcm: ShortArray? = null

                            // The output bytes are read as native-order 16-bit samples; for
                            // example 4608 bytes give 2304 shorts.
                            val sBuffer =
                                buffer.order(ByteOrder.nativeOrder()).asShortBuffer()
                            // Any channel count other than 2 takes this path, and the one array is
                            // passed on as both left and right.
                            if (numChannels != 2) {
                                left = ShortArray(sBuffer.remaining())
                                sBuffer.get(left)
                                // mono: the same samples feed both channels
                                right = left
                            } else {
                                // Two channels stay interleaved as L,R,L,R in pcm with left and
                                // right null; EncodeTask picks its encoder call by whether pcm is
                                // set.
                                pcm = ShortArray(sBuffer.remaining())
                                sBuffer.get(pcm)
                            }

                            try {
                                buffer.clear()

                                val decoded =
                                    DecodedData(left, right, pcm, bufferInfo.presentationTimeUs)

                                // An interrupt while putting is only logged, so the output buffer
                                // below is still released.
                                decodedQueue.put(decoded)
                            } catch (e: InterruptedException) {
                                Timber.tag(TAG).w(e)
                            }
                        }
                        // Released even when getOutputBuffer returned null; otherwise the codec
                        // would keep that buffer.
                        mediaCodec.releaseOutputBuffer(
                            bufferIndex,
                            false
                        )
                        // The END_OF_STREAM flag ends decoding after its buffer has been handled.
                        if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Timber.tag(TAG).i("DecodeTask get BUFFER_FLAG_END_OF_STREAM")
                            break
                        }
                    } else if (bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        Timber.tag(TAG).i(
                            "DecodeTask outputFormat changed to %s",
                            mediaCodec.outputFormat
                        )
                    }
                }
            } catch (e: Exception) {
                Timber.tag(TAG).w(e)
                cancelSignal.error = e
            }
            // Called on every exit (end of stream, cancel or error) so the encode loop, which
            // checks isUsable(), can finish.
            decodedQueue.stop()
            Timber.tag(TAG).i("DecodeTask finish")
        }
    }

    private class EncodeTask(
        val cancelSignal: CancelSignal,
        val decodedQueue: StateQueue<DecodedData>,
        val encodedQueue: StateQueue<EncodedData>,
        val mp3Encoder: Mp3Encoder,
        val byteArrayPool: ByteArrayPool
    ) : Runnable {

        /**
         * Total MP3 bytes produced; logged at the end of convert.
         */
        var encodeSize = 0L
            private set
        private var lastPts = 0L

        override fun run() {
            Timber.tag(TAG).i("EncodeTask start")
            try {
                while (cancelSignal.isAlive && decodedQueue.isUsable()) {
                    var data: DecodedData? = null
                    try {
                        data = decodedQueue.pollFirst(500L, TimeUnit.MILLISECONDS)
                    } catch (e: InterruptedException) {
                        Timber.tag(TAG).w(e)
                    }
                    if (data == null) continue

                    // A chunk is encoded only when its timestamp differs from the previous
                    // chunk's, so a repeated pts is skipped. lastPts starts at 0.
                    if (data.pts != lastPts) {
                        lastPts = data.pts

                        var buffer: ByteArrayWrapper? = null
                        var quantity = 0

                        if (data.pcm != null) {
                            // Interleaved stereo holds two samples per frame; for example 2304
                            // shorts give 1152 frames per channel.
                            val length: Int = data.pcm.size / 2
                            if (length > 0) {
                                buffer = byteArrayPool.take(bufferSize(length))
                                quantity =
                                    mp3Encoder.encodeBufferInterleaved(data.pcm, length, buffer.obj)
                            }
                        } else {
                            if (data.left != null && data.right != null) {
                                val length: Int = data.left.size
                                if (length > 0) {
                                    buffer = byteArrayPool.take(bufferSize(length))
                                    quantity = mp3Encoder.encode(
                                        data.left,
                                        data.right, length, buffer.obj
                                    )
                                }
                            }
                        }
                        // Only a positive count is queued; a count of 0 adds nothing to the file.
                        if (quantity > 0) {
                            // Logged when the encoder filled the whole pooled array.
                            if (quantity >= buffer!!.obj.size) {
                                Timber.tag(TAG).w(
                                    "EncodeTask unreliable buffer:%d size:%d",
                                    buffer.obj.size,
                                    quantity
                                )
                            }
                            try {
                                // Marked busy before queueing so the pool treats it as in use
                                // while the writer reads it; marked idle again if the put is
                                // interrupted.
                                buffer.isIdle = false
                                encodedQueue.put(EncodedData(buffer, quantity))
                            } catch (e: InterruptedException) {
                                Timber.tag(TAG).w(e)
                                buffer.isIdle = true
                            }
                            encodeSize += quantity.toLong()
                        }
                    }
                }
            } catch (e: Exception) {
                Timber.tag(TAG).w(e)
                cancelSignal.error = e
            }
            // Stopping the queue on every exit lets the write loop, which checks isUsable(),
            // finish.
            encodedQueue.stop()
            Timber.tag(TAG).i("EncodeTask finish")
        }

        /**
         * Output capacity is 4096 bytes plus 1.5 bytes per sample per channel; for example 1152
         * gives 4096 + 1728 = 5824.
         */
        private fun bufferSize(length: Int) =
            (4096 + length * 1.5f).toInt()
    }

    private class WriteTask(
        private val cancelSignal: CancelSignal,
        private val dstFile: File,
        private val encodedQueue: StateQueue<EncodedData>
    ) : Runnable {
        override fun run() {
            Timber.tag(TAG).i("WriteTask start")
            try {
                // FileOutputStream replaces any existing file. use closes both streams, which
                // flushes the 200 KB buffer, even when an exception is thrown.
                FileOutputStream(dstFile).use { fos ->
                    BufferedOutputStream(fos, 200 * 1024).use { bos ->
                        while (cancelSignal.isAlive && encodedQueue.isUsable()) {
                            var data: EncodedData? = null
                            try {
                                data = encodedQueue.pollFirst(500L, TimeUnit.MILLISECONDS)
                            } catch (e: InterruptedException) {
                                Timber.tag(TAG).w(e)
                            }
                            if (data == null) continue

                            try {
                                // Only size bytes are written, because a pooled array may be
                                // larger than the encoded data.
                                bos.write(data.buffer.obj, 0, data.size)
                            } finally {
                                // The array goes back to the pool even if the write throws.
                                data.buffer.isIdle = true
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Timber.tag(TAG).w(e)
                cancelSignal.error = e
            }
            Timber.tag(TAG).i("WriteTask finish")
        }
    }

    /**
     * Stereo data sets only pcm (interleaved); any other channel count sets left and right to the
     * same array and leaves pcm null.
     */
    private class DecodedData(
        val left: ShortArray?,
        val right: ShortArray?,
        val pcm: ShortArray?,
        val pts: Long
    )

    /**
     * size is the number of valid bytes at the start of buffer.obj.
     */
    private class EncodedData(val buffer: ByteArrayWrapper, val size: Int)

    private companion object {
        @Deprecated("")
        private const val TAG = "Mp3Converter"

        @Deprecated("")
        private const val DEFAULT_QUEUE_SIZE = 32 * 16
    }
}
