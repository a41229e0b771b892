/*
 * Checks how the phone handles speech sessions that the watch opens, under Robolectric. Before
 * each test the rig is launched, follows the watch's sessions and connects, and after each test it
 * is released. One test rejects a watch-opened record session from Dart and reads the state the
 * phone writes back on command 8, key 111. The other lets Dart start the chat the watch opened,
 * then waits for the cloud's answer once SCO audio is connected.
 */
package com.pritezo.aibuds.starburst

import com.pritezo.aibuds.MyApplication
import com.pritezo.aibuds.ai.SpeechSessionStore
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.wearkit.apis.model.speech.WKSpeechSession
import com.pritezo.aikit.pritezo.PritezoCloudStandIn.Companion.tone
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** StarBurstChannel's jobs that the watch starts: its speech sessions on its state channel. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class StarBurstDeviceJobsTest {
    private val rig = AiRig()

    @Before
    fun setUp() {
        rig.launch()
        rig.followWatchSessions()
        rig.connect("pritezo")
    }

    @After
    fun tearDown() = rig.release()

    private fun json(events: List<Any?>) = events.map { JSONObject(it as String) }

    /** The state the phone next sets on the watch's speech channel (8/111). */
    private fun stateSet(): ByteArray? {
        var packet: FcProtocolPacket? = null
        // Polls until the watch has received a packet on command 8, key 111, and removes only the
        // first match: the inline lambda stores it and returns true only while packet is still
        // null, so later matches stay queued for the next call. If the wait ends with none, the
        // result is null.
        rig.dart.await { rig.watch.received.removeIf { (it.cmdId.toInt() == 8 && it.keyId.toInt() == 111) && packet == null && { packet = it; true }() }; packet != null }
        return packet?.keyData
    }

    @Test
    fun aRecordingTheWatchStartsIsRejected() {
        val dart = rig.dart
        val deviceState = dart.listen("deviceAiRecordState")
        rig.watchOpensSession(scene = 1)
        // The watch's record session reaches Dart as a single state event, 1.
        assertTrue(dart.await { deviceState == listOf(1) })
        assertEquals(true, dart.call("rejectDeviceRecord").value)
        // The watch is told the record session closed for want of permission.
        assertArrayEquals(byteArrayOf(0, 1, 2), stateSet())
        assertEquals(false, dart.call("rejectDeviceRecord").value)
    }

    @Test
    fun aChatTheWatchStartsHearsTheWatch() {
        val dart = rig.dart
        rig.setProject()
        val chat = dart.listen("aiChat")
        // The 400 ms tone and its pause are set up first; the answer awaited below names that
        // length.
        rig.speak(tone(400), AiRig.PAUSE)
        rig.watchOpensSession(scene = 0)
        // Dart starts the chat only after SpeechSessionStore holds a pending CHAT session, the one
        // the watch opened.
        assertTrue(dart.await { SpeechSessionStore.hasPending(setOf(WKSpeechSession.Scene.CHAT)) })
        val start = dart.call("startMultiAIChat", mapOf("startupId" to "d1"))
        rig.startServices()
        assertTrue(start.answered)
        assertNull(start.errorCode)
        // The phone opens the watch's chat audio, which comes over Bluetooth SCO.
        val open = stateSet()!!
        // Unlike the rejection's state bytes (0, 1, 2), this state starts with a non-zero byte
        // followed by a zero.
        assertTrue(open[0] != 0.toByte() && open[1] == 0.toByte())
        rig.scoConnected()
        // The event list goes into the failure message, and the wait is stretched to 8000 ms for
        // the cloud's finished answer.
        assertTrue("$chat", dart.await(8000) { json(chat).any { it.optString("answer") == "You said speech of 400 ms." && it.getBoolean("isFinish") } })
        assertNull(dart.call("stopMultiAIChat").errorCode)
    }
}
