package com.pritezo.aibuds.abmate

import android.media.MediaCodecInfo.CodecCapabilities
import com.pritezo.aibuds.Dart
import com.pritezo.aibuds.MyApplication
import com.pritezo.aibuds.earphone.EarphoneDevice
import com.pritezo.tool.aweis.YuvToMp4Encoder
import org.jcodec.api.FrameGrab
import org.jcodec.common.io.NIOUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Video stabilisation of a local file, as Flutter asks for it (the Ximalaya start: entry.PagesTest). */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class, shadows = [PhoneMedia.Images::class, PhoneMedia.Mp4Muxer::class])
class AbMateEisVideoTest {
    @Test
    fun eisVideoCropsTheClipOnGlassesWithGyroEisAndAnswersWithTheInputOtherwise() {
        val dart = Dart.start()
        val glasses = EarphoneDevice(MyApplication.abMateManager!!.repository)
        val video = File.createTempFile("clip", ".mp4")
        PhoneMedia.clip(video, 640, 360, List(3) { ByteArray(640 * 360 * 3 / 2) { i -> (i % 640 / 3).toByte() } })
        fun eis(): Any? = dart.call("eisVideo", mapOf("inputPath" to video.path)).also { assertTrue(dart.await(30_000) { it.answered }) }.value

        glasses.info(0x97 to byteArrayOf(1))
        val grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(File(eis() as String)))
        val frames = generateSequence { grab.nativeFrame }.map { it.width to it.height }.toList()
        assertEquals(List(3) { 512 to 288 }, frames)

        // Image EIS needs a licence, which is not to be had: the input comes back.
        glasses.info(0x97 to byteArrayOf(2))
        assertEquals(video.absolutePath, eis())
        assertEquals("ARG", dart.call("eisVideo").errorCode)
    }

    /** On [PhoneMedia.Lookahead], 20 frames find the 10 input buffers all taken at the 11th frame and at the end of stream. */
    @Test
    @Config(shadows = [PhoneMedia.Lookahead::class])
    fun theEncoderKeepsEveryFrameWhenItsInputBuffersAreAllTaken() {
        val video = File.createTempFile("clip", ".mp4")
        PhoneMedia.clip(video, 32, 32, emptyList())
        // On a thread of its own, so that a release that never ends fails the case (and is
        // interrupted) instead of hanging it.
        val encoding = FutureTask {
            FileOutputStream(video).use { out ->
                val encoder = YuvToMp4Encoder(CodecCapabilities.COLOR_FormatYUV420Planar, null, 32, 32, 30, out.fd).apply { init() }
                repeat(20) { encoder.encodeFrame(ByteArray(32 * 32 * 3 / 2), it * 33_333L) }
                encoder.release()
            }
        }
        val worker = thread { encoding.run() }
        try { encoding.get(60, TimeUnit.SECONDS) } finally { worker.interrupt(); worker.join() }
        val grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(video))
        assertEquals(20, generateSequence { grab.nativeFrame }.count())
    }
}
