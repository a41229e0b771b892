/*
 * Tests the watch's commands and settings over WatchStart's played watch. Most tests set canned
 * replies with watch.answer and connect, then call a method through dart. They check the packet
 * the watch got with watch.next, and the reply or stream values Dart saw. Paired tests call the
 * same methods without a connection and expect null, false or an error code instead. Finding the
 * phone needs no watch: it is checked through AudioManager, with ShadowMediaPlayer for the
 * ringtone and the main looper's clock for the time limit.
 */
package com.pritezo.aibuds.warehouse

import android.content.Context
import android.media.AudioManager
import android.provider.Settings
import com.pritezo.aibuds.MyApplication
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/** The watch's settings and small commands: time format, battery, dials, finding, reset. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class WatchJobsTest : WatchStart() {

    /**
     * This is a getter, so each use reads the current test application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun timeFormatIsSetOnTheWatchAndReadBack() {
        // The watch's function config (item 0x1A) has wear hand, weather and health on.
        connect(items = byteArrayOf(0x1A, 4, 0x12, 1, 0, 0))
        // 1 is 24-hour: the function config (2/0x32, item 0x1A) goes with bit 2 on, the other switches kept; 2 is 12-hour.
        dart.call("setTimeFormat", mapOf("format" to 1))
        // Bit 2 (0x04) is turned on, so 0x12 becomes 0x16, and the bytes after it are kept.
        assertArrayEquals(byteArrayOf(0x1A, 0x16, 1, 0, 0), watch.next(2, 0x32).keyData)
        // The format just set reads back as 1.
        assertEquals(1, dart.call("getTimeFormat").value)
        dart.call("setTimeFormat", mapOf("format" to 2))
        // Bit 2 is cleared again, so 0x16 goes back to 0x12.
        assertArrayEquals(byteArrayOf(0x1A, 0x12, 1, 0, 0), watch.next(2, 0x32).keyData)
        assertEquals(2, dart.call("getTimeFormat").value)
        // 0 follows the phone.
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "24")
        assertEquals(true, dart.call("is24HourFormat").value)
        dart.call("setTimeFormat", mapOf("format" to 0))
        // Only bit 2 of the second byte is checked.
        assertTrue(watch.next(2, 0x32).keyData!![1].toInt() and 0x04 != 0)
    }

    @Test
    fun timeFormatIsUnknownWithoutTheWatch() {
        val format = dart.call("getTimeFormat")
        assertTrue(format.answered)
        // Without a watch the call still answers, with null rather than an error.
        assertEquals(null, format.value)
        assertEquals(false, dart.call("is24HourFormat").value)
    }

    @Test
    fun batteryIsAskedForAndReported() {
        // The battery query 2/0xCB is answered with a 2/0xCA packet carrying the 64 that is read
        // below as the percentage.
        watch.answer(2, 0xCB) { listOf(FcProtocolPacket(2, 0xCA.toByte(), byteArrayOf(1, 0, 0, 1, 64))) }
        connect()
        val changes = dart.listen("battery")
        val reply = dart.call("requestBatteryInfo")
        assertTrue(dart.await { reply.answered })
        assertEquals(64, JSONObject(reply.value as String).getInt("percentage"))
        // The watch then sends 2/0xCA unasked, with 87 and charging, and it reaches the battery
        // stream as JSON.
        watchSays(2, 0xCA, byteArrayOf(1, 0, 1, 1, 87))
        assertTrue("$changes", dart.await { changes.any { (it as String).contains("87") } })
        // The first entry that holds 87 is the reported change.
        val change = JSONObject(changes.first { (it as String).contains("87") } as String)
        assertEquals(true, change.getBoolean("isCharging"))
    }

    @Test
    fun batteryWithoutTheWatchIsAnError() {
        val reply = dart.call("requestBatteryInfo")
        assertTrue(dart.await { reply.answered })
        // Without a watch the error code is ERROR, not the -1 some other jobs give.
        assertEquals("ERROR", reply.errorCode)
    }

    @Test
    fun dialsAndTheirFreeSpace() {
        // LCD 1, tool 1.2.3, bin 7, dial 5 in use, two places: a built-in one and one of 300 KB.
        watch.answer(2, 0x52) {
            listOf(FcProtocolPacket(2, 0x53, byteArrayOf(1, 1, 2, 3, 0, 7, 5, 2, 0, 0, 100, 1, 1, 44)))
        }
        connect(deviceInfo(263))
        val dials = JSONArray(dart.call("requestDials").value as String)
        // The dial in use, 5, comes first, as a string id.
        assertEquals("5", dials.getJSONObject(0).getString("dialId"))
        val free = dart.call("getDialFree")
        assertTrue(dart.await { free.answered })
        // The first place is the one a dial goes to.
        assertEquals(100 * 1024L, free.value)
    }

    @Test
    fun dialsWithoutTheFeatureFail() {
        // This connect() lacks the dial feature, so getDialFree answers -1.
        connect()
        val free = dart.call("getDialFree")
        assertTrue(dart.await { free.answered })
        assertEquals("-1", free.errorCode)
    }

    @Test
    fun findWatchAndResetAreSentAndNotAnswered() {
        connect()
        val found = dart.listen("find")
        // findWatch sends 2/0x3E with 1 and answers nothing, and stopFindWatch sends it with 0.
        assertFalse(dart.call("findWatch").answered)
        assertEquals(1.toByte(), watch.next(2, 0x3E).keyData!![0])
        assertFalse(dart.call("stopFindWatch").answered)
        assertEquals(0.toByte(), watch.next(2, 0x3E).keyData!![0])
        // The watch looks for the phone (2/60): the phone answers it (2/61) and tells Flutter 1.
        watchSays(2, 60)
        assertTrue("$found", dart.await { 1 in found })
        // This checks that the phone's answer 2/61 went out to the watch.
        watch.next(2, 61)
        assertFalse(dart.call("resetDevice").answered)
        // resetDevice sends 2/0x40 and gives no reply.
        watch.next(2, 0x40)
    }

    @Test
    fun findPhoneRingsOnTheSpeakerUntilStoppedOrForThirtySeconds() {
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The phone's ringtone can be played.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 0) }
        assertTrue(dart.call("findPhone").answered)
        dart.idle()
        assertTrue(audio.isSpeakerphoneOn)
        // Ringing turns the speakerphone on and sets MODE_IN_COMMUNICATION, and stopping turns the
        // speaker off again.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertTrue(dart.call("stopFindPhone").answered)
        dart.idle()
        assertFalse(audio.isSpeakerphoneOn)
        dart.call("findPhone")
        // Advancing the main looper by 31 seconds passes the thirty-second limit: the ringing
        // stops on its own and the mode returns to MODE_NORMAL.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertFalse(audio.isSpeakerphoneOn)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    }

    @Test
    fun findPhoneLeavesTheSpeakerOffWhenTheRingtoneCannotPlay() {
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // With no media info set, the ringtone can't play, so findPhone still answers but leaves
        // the speaker off and the mode normal.
        assertTrue(dart.call("findPhone").answered)
        dart.idle()
        assertFalse(audio.isSpeakerphoneOn)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    }
}
