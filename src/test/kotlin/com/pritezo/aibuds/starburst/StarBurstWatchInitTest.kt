package com.pritezo.aibuds.starburst

import android.os.Looper
import com.pritezo.aibuds.MyApplication
import com.pritezo.aikit.starburst.StarBurstKit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * The StarBurst kit's Bluetooth init with a FitCloud watch: its frames go over the watch's audio
 * (Opus) channel, each in a `55 AA 01` frame with a big-endian length (and, from the watch, an
 * `A5 5A` footer).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class StarBurstWatchInitTest {
    private val rig = AiRig()

    @Before
    fun setUp() {
        rig.launch()
        rig.followWatchSessions()
        rig.connect("starburst")
    }

    @After
    fun tearDown() = rig.release()

    /** The next StarBurst frame the phone writes on the watch's audio channel. */
    private fun nextFrame(): ByteArray {
        while (true) {
            val write = rig.watch.opusWrites.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no frame")
            if (write.size > 5 && write[0] == 0x55.toByte() && write[1] == 0xAA.toByte()) return write.copyOfRange(5, write.size)
        }
    }

    private fun watchSends(frame: ByteArray) =
        rig.watch.notifyOpus(byteArrayOf(0x55, 0xAA.toByte(), 1, (frame.size shr 8).toByte(), frame.size.toByte()) + frame + byteArrayOf(0xA5.toByte(), 0x5A))

    @Test
    fun theWatchAnswersTheKitsInitOverItsAudioChannel() {
        val dart = rig.dart
        assertTrue(dart.await { MyApplication.aiKitManager.aiKit is StarBurstKit })
        val reply = dart.call("setProjectId", mapOf("projectId" to "p1", "startupId" to "s1"))
        // The kit asks for the init when the watch has not begun it within 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // The kit asks the watch to init (a whole unencrypted message: command 79, F1).
        val request = nextFrame()
        assertArrayEquals(byteArrayOf(0xA5.toByte(), 0), request.copyOfRange(0, 2))
        assertArrayEquals(byteArrayOf(0x4F, 0xF1.toByte(), 0, 0), request.copyOfRange(6, request.size))
        // The watch answers that its init is done (command 96, data type 0).
        watchSends(byteArrayOf(0xA5.toByte(), 0, 1, 1, 0, 0, 96, 0))
        assertTrue(dart.await { reply.answered })
        assertNull(reply.errorCode)
        assertTrue((MyApplication.aiKitManager.aiKit as StarBurstKit).isBtInitReady())
    }
}
