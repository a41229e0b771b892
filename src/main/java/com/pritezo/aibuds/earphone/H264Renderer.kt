/*
 * Decodes an H.264 (AVC) stream into a Flutter texture so the host can show it by the id from
 * getTextureId. The constructor makes a SurfaceTexture sized to width×height, wraps it in a
 * Surface, starts a dedicated handler thread and posts codec setup to it. feedData and release
 * also post to that thread, so every codec call runs there in posting order: setup first, then
 * decoding, with release last.
 */
package com.pritezo.aibuds.earphone

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface

import io.flutter.view.TextureRegistry

class H264Renderer(textureRegistry: TextureRegistry, private val width: Int, private val height: Int) {

    private val textureEntry: TextureRegistry.SurfaceTextureEntry = textureRegistry.createSurfaceTexture()
    private val surfaceTexture: SurfaceTexture = textureEntry.surfaceTexture()
    private val surface: Surface
    private var decoder: MediaCodec? = null
    private val decodeThread: HandlerThread
    private val handler: Handler

    init {
        // Sized before the Surface is built so decoded frames fill a width×height buffer.
        surfaceTexture.setDefaultBufferSize(width, height)
        surface = Surface(surfaceTexture)
        decodeThread = HandlerThread("H264DecoderThread")
        decodeThread.start()
        handler = Handler(decodeThread.looper)
        initDecoder()
    }

    private fun initDecoder() {
        // Posted rather than run inline so feedData calls made right after construction queue
        // behind setup on the same thread.
        handler.post {
            try {
                decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
                val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
                // Giving the Surface here makes the codec render output straight into the texture;
                // flags 0 configures a decoder, not an encoder.
                decoder?.configure(format, surface, null, 0)
                decoder?.start()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun getTextureId(): Long {
        return textureEntry.id()
    }

    fun feedData(data: ByteArray, pts: Long) {
        handler.post {
            try {
                // Waits up to 10,000 µs (10 ms) for a free input buffer; if none frees up, this
                // chunk is not queued.
                val inputBufferIndex = decoder!!.dequeueInputBuffer(10000)
                if (inputBufferIndex >= 0) {
                    val inputBuffer = decoder!!.getInputBuffer(inputBufferIndex)
                    if (inputBuffer != null) {
                        inputBuffer.clear()
                        inputBuffer.put(data)
                        decoder!!.queueInputBuffer(inputBufferIndex, 0, data.size, pts, 0)
                    }
                }

                val bufferInfo = MediaCodec.BufferInfo()
                // The first dequeue waits 10 ms and later ones 0, so the loop drains only frames
                // already ready; any negative status ends it.
                var outputBufferIndex = decoder!!.dequeueOutputBuffer(bufferInfo, 10000)
                while (outputBufferIndex >= 0) {
                    // true sends the frame to the Surface instead of discarding it.
                    decoder!!.releaseOutputBuffer(outputBufferIndex, true)
                    outputBufferIndex = decoder!!.dequeueOutputBuffer(bufferInfo, 0)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun release() {
        handler.post {
            try {
                // Nested so an exception from stop still lets release and the rest of cleanup run.
                try {
                    decoder?.stop()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                decoder?.release()
                decoder = null
                surface.release()
                textureEntry.release()
                // Quit last, after the codec and surfaces are freed; quitSafely still runs
                // messages already queued.
                decodeThread.quitSafely()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
