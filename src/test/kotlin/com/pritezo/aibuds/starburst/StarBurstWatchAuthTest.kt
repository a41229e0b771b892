package com.pritezo.aibuds.starburst

import android.os.Looper
import com.pritezo.aibuds.MyApplication
import com.pritezo.aikit.starburst.StarBurstKit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The StarBurst kit, chosen for a FitCloud watch, authorizes through the watch: the StarBurst
 * frames go over the watch's audio (Opus) channel, each in a `55 AA 01` frame with a big-endian
 * length (and, from the watch, an `A5 5A` footer).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class StarBurstWatchAuthTest {
    private val rig = AiRig()
    private val device = StarBurstDevice { rig.watch.notifyOpus(byteArrayOf(0x55, 0xAA.toByte(), 1, (it.size shr 8).toByte(), it.size.toByte()) + it + byteArrayOf(0xA5.toByte(), 0x5A)) }
    private val cloud = StarBurstCloud()

    @Before
    fun setUp() {
        cloud.start()
        cloud.device(device)
        rig.launch()
        rig.followWatchSessions()
        rig.connect("starburst")
        assertTrue("kit chosen", rig.dart.await { MyApplication.aiKitManager.aiKit is StarBurstKit })
    }

    @After
    fun tearDown() {
        rig.release()
        cloud.shutdown()
    }

    /** Hands the device each frame that the phone wrote on the watch's audio channel, while waiting for [done]. */
    private var written = ByteArray(0)
    private fun await(done: () -> Boolean) = rig.dart.await(15_000) {
        while (true) {
            val write = rig.watch.opusWrites.poll() ?: break
            // A lone byte is a control command of the channel (start, stop).
            if (written.isNotEmpty() || write.size > 1) written += write
        }
        while (written.size >= 5) {
            val end = 5 + (((written[3].toInt() and 0xFF) shl 8) or (written[4].toInt() and 0xFF))
            if (written.size < end) break
            device.fromPhone(written.copyOfRange(5, end))
            written = written.copyOfRange(end, written.size)
        }
        done()
    }

    @Test
    fun projectSetAuthorizesTheKitThroughTheWatch() {
        val dart = rig.dart
        val reply = dart.call("setProjectId", mapOf("projectId" to "p1", "customPrompt" to "be brief", "startupId" to "s1"))
        // The kit asks for the init when the watch has not begun it within 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue("authorized", await { reply.answered && MyApplication.aiKitManager.authState == 3 })
        assertEquals(3, dart.call("getAuthResult").value)
        assertTrue((MyApplication.aiKitManager.aiKit as StarBurstKit).isBtInitReady())
        // (The kits of earlier programs in this JVM hear the watch too, so an answer may be heard more than once.)
        assertEquals(listOf("FGS", "FND", "TKN"), device.messages.map { it.getString("sid") }.distinct())
    }
}
