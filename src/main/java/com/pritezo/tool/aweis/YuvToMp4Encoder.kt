/*
 * Feeds raw YUV frames to an H.264 encoder and muxes its output, together with audio samples
 * handed in from outside, into an MPEG-4 file. init must run first: it picks the color format,
 * configures and starts the codec, and creates the muxer, adding the audio track at once when
 * audioFormat is given. encodeFrame queues each frame and then drains whatever output is ready.
 * The muxer is started inside drain when the encoder reports its output format, and audio arriving
 * before that is copied into pendingAudio and flushed at that moment. release sends end of stream,
 * drains to the last buffer, then stops and releases the codec and the muxer.
 */
package com.pritezo.tool.aweis

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.FileDescriptor
import java.nio.ByteBuffer

/**
 * Encodes YUV 4:2:0 frames to H.264 and writes them, with the source's audio track (audioFormat,
 * samples through [writeSampleData]), into an MP4 at fd. The muxer starts once the encoder has
 * told its output format; audio samples that come before are kept until then.
 */
class YuvToMp4Encoder(
    private val inputColorFormat: Int,
    private val audioFormat: MediaFormat?,
    private val width: Int,
    private val height: Int,
    private val frameRate: Int,
    private val fd: FileDescriptor,
) {
    private lateinit var codec: MediaCodec
    private lateinit var muxer: MediaMuxer
    /**
     * This is the fallback when the encoder does not list inputColorFormat; getColorFormat reports
     * the final choice.
     */
    private var colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
    private var videoTrack = -1
    private var audioTrack = -1
    private var started = false
    /**
     * Holds copies of audio samples that arrived before the muxer started, in arrival order, each
     * with its offset reset to 0.
     */
    private val pendingAudio = mutableListOf<Pair<ByteBuffer, MediaCodec.BufferInfo>>()
    private val bufferInfo = MediaCodec.BufferInfo()

    fun init() {
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        val supported = codec.codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).colorFormats
        // The decoder's own layout is kept when the encoder takes it.
        if (inputColorFormat in supported) colorFormat = inputColorFormat
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
            setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat)
            // For example, 1280x720 at 30 fps gives 1280*720*30/4 = 6,912,000 bits per second.
            setInteger(MediaFormat.KEY_BIT_RATE, width * height * frameRate / 4)
            setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
            // Asks for one key frame per second.
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        }
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        codec.start()
        muxer = MediaMuxer(fd, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        if (audioFormat != null) audioTrack = muxer.addTrack(audioFormat)
    }

    fun getColorFormat(): Int = colorFormat

    fun encodeFrame(frame: ByteArray, presentationTimeUs: Long) {
        var index = codec.dequeueInputBuffer(TIMEOUT_US)
        // Input frees up as the output is taken.
        while (index < 0) { drain(false); index = codec.dequeueInputBuffer(TIMEOUT_US) }
        val input = codec.getInputBuffer(index)!!
        input.clear()
        // A frame longer than the input buffer is cut to fit, and a shorter frame is queued at its
        // own size.
        val size = minOf(frame.size, input.remaining())
        input.put(frame, 0, size)
        codec.queueInputBuffer(index, 0, size, presentationTimeUs, 0)
        drain(false)
    }

    fun writeSampleData(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        if (audioTrack < 0) return
        if (started) {
            muxer.writeSampleData(audioTrack, buffer, info)
            return
        }
        // The sample's bytes must outlive this call until the muxer starts, so they are copied
        // out. Doing so moves the caller buffer's position and limit.
        val copy = ByteBuffer.allocate(info.size)
        buffer.position(info.offset)
        buffer.limit(info.offset + info.size)
        copy.put(buffer).flip()
        pendingAudio += copy to MediaCodec.BufferInfo().apply { set(0, info.size, info.presentationTimeUs, info.flags) }
    }

    fun release() {
        runCatching {
            var index = codec.dequeueInputBuffer(TIMEOUT_US)
            while (index < 0) { drain(false); index = codec.dequeueInputBuffer(TIMEOUT_US) }
            // An empty buffer flagged end of stream makes the encoder flush its remaining frames.
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            drain(true)
        }
        runCatching { codec.stop() }
        codec.release()
        // muxer.stop is only valid after start, so it is skipped when no output format ever
        // arrived.
        if (started) runCatching { muxer.stop() }
        runCatching { muxer.release() }
    }

    private fun drain(endOfStream: Boolean) {
        while (true) {
            // Without end of stream, this polls without waiting and returns as soon as nothing is
            // ready. At end of stream it waits up to TIMEOUT_US per try and keeps looping until
            // the end-of-stream buffer appears.
            val index = codec.dequeueOutputBuffer(bufferInfo, if (endOfStream) TIMEOUT_US else 0)
            when {
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> if (!endOfStream) return
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // The video track has to be added before start; the audio track was already
                    // added in init.
                    videoTrack = muxer.addTrack(codec.outputFormat)
                    muxer.start()
                    started = true
                    pendingAudio.forEach { (data, info) -> muxer.writeSampleData(audioTrack, data, info) }
                    pendingAudio.clear()
                }
                index >= 0 -> {
                    val output = codec.getOutputBuffer(index)!!
                    // Codec config data (SPS/PPS) travels in the track format, so those buffers
                    // are not written as samples.
                    val isConfig = bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                    if (started && !isConfig && bufferInfo.size > 0) muxer.writeSampleData(videoTrack, output, bufferInfo)
                    codec.releaseOutputBuffer(index, false)
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }
        }
    }

    private companion object {
        const val TIMEOUT_US = 10_000L
    }
}
