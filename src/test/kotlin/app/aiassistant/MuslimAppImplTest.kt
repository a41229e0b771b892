/*
 * Drives the Muslim app API of the watch held by a GlassesPlayer and checks the node requests it
 * writes and how it reads the device's answers and pushes. Each test starts a request and reads it
 * back with lastNodes. It then answers with sendNode under the same URN. Each test observer is
 * subscribed before its answer is sent.
 */
package app.aiassistant

import com.base.sdk.entity.apps.RepeatRule
import com.base.sdk.entity.apps.RosaryFrequency
import com.base.sdk.entity.apps.WmRosaryReminder
import com.base.sdk.exception.WmDisconnectedException
import com.dornerex.sdk.GlassesPlayer
import com.dornerex.sdk.entity.DataFormat
import com.dornerex.sdk.entity.RequestType
import com.dornerex.sdk.urnText
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MuslimAppImplTest {

    @Test
    fun prayReminderIsReadFromItsFlagsAndPushesReachObservers() {
        val glasses = GlassesPlayer()
        val muslim = glasses.watch.wmApps.appMuslim
        val read = muslim.getPrayReminder.test()
        val request = glasses.lastNodes()
        assertEquals(RequestType.REQ_TYPE_READ.type, request.actionType.toInt())
        assertEquals("B002", request.items.single().urnText())
        // Flag byte 0x45 is 0b1000101, so bits 6, 2 and 0 are set; the read turns them into open
        // reminders with ids 6, 2 and 0, highest first.
        glasses.sendNode("B002", byteArrayOf(3, 1, 0x45))
        val reminder = read.values().single()
        assertEquals(3, reminder.version)
        assertEquals(listOf(6, 2, 0), reminder.prayReminds.filter { it.open }.map { it.id })
        val pushes = muslim.observePrayReminder.test()
        // A notify action on the same URN is a push, not a read answer, and it reaches the
        // observer subscribed just before it.
        glasses.sendNode("B002", byteArrayOf(4, 0, 0), action = RequestType.REQ_TYPE_NOTIFY.type)
        assertEquals(4, pushes.values().single().version)
    }

    @Test
    fun rosaryReminderIsWrittenInEightBytesAndTheStatusAnswers() {
        val glasses = GlassesPlayer()
        // Rules run from id 6 down to 0, with 6 and 0 open, which the last expected byte packs as
        // 0x41 (bits 6 and 0).
        val rules = (6 downTo 0).map { RepeatRule(it, it == 6 || it == 0) }
        val result = glasses.watch.wmApps.appMuslim.setRosaryReminder(
            WmRosaryReminder(1, 1, 8, 30, 20, 0, RosaryFrequency.Frequency120, rules)).test()
        assertArrayEquals(byteArrayOf(1, 1, 8, 30, 20, 0, 120, 0x41), glasses.lastNodes().items.single().data)
        // The status comes back on B003 in the error-code format, and a 0 there becomes true.
        glasses.sendNode("B003", byteArrayOf(0), DataFormat.FMT_ERRCODE)
        result.assertValue(true)
    }

    @Test
    fun aWriteLeftUnansweredFailsThePendingRequests() {
        // With a 50 ms timeout the unanswered write fails quickly.
        val glasses = GlassesPlayer(timeoutMillis = 50)
        val muslim = glasses.watch.wmApps.appMuslim
        val read = muslim.getPrayReminder.test()
        muslim.setTimeCalculateType(com.base.sdk.entity.apps.WmMuslimCalculateType(2, 1)).test()
            .awaitDone(5, TimeUnit.SECONDS).assertError(WmDisconnectedException::class.java)
        // The read started earlier was never answered, and it fails with the same exception as the
        // write, not a timeout.
        read.assertError(WmDisconnectedException::class.java)
    }

    @Test
    fun aPrayReminderReadAndWrittenBackKeepsItsFlags() {
        val glasses = GlassesPlayer()
        val muslim = glasses.watch.wmApps.appMuslim
        val read = muslim.getPrayReminder.test()
        // 0x65 sets bits 6, 5, 2 and 0, and writing the read value back must give the same three
        // bytes.
        glasses.sendNode("B002", byteArrayOf(3, 1, 0x65))
        muslim.setPrayReminder(read.values().single()).test()
        assertArrayEquals(byteArrayOf(3, 1, 0x65), glasses.lastNodes().items.single().data)
    }
}
