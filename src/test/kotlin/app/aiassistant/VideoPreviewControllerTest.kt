/*
 * Covers the video preview API and several SDK reads on the watch: each request is read back with
 * lastNodes, answered with sendNode, and its value or error is checked. Frame parts arrive under
 * CMD_VIDEO_PREVIEW with id 1. The app writes a packet with payload 1 after a joined frame and 0
 * after a dropped one. The last test builds its own GlassesPlayer with a 50 ms timeout, and the
 * others use the field.
 */
package app.aiassistant

import com.base.sdk.exception.WmTimeOutException
import com.dornerex.sdk.GlassesPlayer
import com.dornerex.sdk.NodeCodec
import com.dornerex.sdk.SJUniWatch
import com.dornerex.sdk.entity.DataFormat
import com.dornerex.sdk.entity.RequestType
import com.dornerex.sdk.exception.SJException
import com.dornerex.sdk.urnText
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VideoPreviewControllerTest {
    private val glasses = GlassesPlayer()
    private val preview = glasses.watch.wmApps.appVideoPreview

    @Test
    fun togglePreviewSendsTheNodeAndReturnsTheDevicesResult() {
        // true goes out as the single byte 1 on 5720, in an execute request.
        val result = preview.toggleVideoPreview(true).test()
        val sent = glasses.lastNodes()
        assertEquals(RequestType.REQ_TYPE_EXECUTE.type, sent.actionType.toInt())
        assertEquals("5720", sent.items.single().urnText())
        assertArrayEquals(byteArrayOf(1), sent.items.single().data)
        glasses.sendNode("5720", byteArrayOf(0))
        // The device's answer byte 0 comes back as the Int result.
        result.assertValue(0)
    }

    @Test
    fun shootStateReadsOneAsTrueAndPushesGoToObservers() {
        val state = preview.videoPreviewShootState.test()
        assertEquals("57A0", glasses.lastNodes().items.single().urnText())
        // A read answer of 1 is true.
        glasses.sendNode("57A0", byteArrayOf(1))
        state.assertValue(true)
        val pushes = preview.observeVideoPreviewShootState.test()
        // The push arrives on 5790, not on the 57A0 that was read, and is handed on as the number
        // 2 rather than a Boolean.
        glasses.sendNode("5790", byteArrayOf(2), action = RequestType.REQ_TYPE_NOTIFY.type)
        pushes.assertValue(2)
    }

    @Test
    fun aFrameInThreePartsIsJoinedAndAcknowledged() {
        val frames = preview.observeVideoFrame.test()
        // The start byte is 80, then 6 as a little-endian int, then bytes 1 and 2; parts 2 and 3
        // add four more bytes, making six.
        val start = byteArrayOf(80) + ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(6).array() + byteArrayOf(1, 2)
        glasses.send(SJUniWatch.CMD_VIDEO_PREVIEW, 1, start, divide = 1, index = 0)
        glasses.send(SJUniWatch.CMD_VIDEO_PREVIEW, 1, byteArrayOf(3, 4), divide = 2, index = 1)
        glasses.send(SJUniWatch.CMD_VIDEO_PREVIEW, 1, byteArrayOf(5, 6), divide = 3, index = 2)
        val frame = frames.values().single()
        assertEquals(6, frame.frameLen)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5, 6), frame.frameData)
        val ack = glasses.written.last()
        assertEquals(0x1e.toByte(), ack.cmdType)
        assertArrayEquals(byteArrayOf(1), ack.payload)
        // A last part that overflows the announced length drops the frame and is answered with 0.
        glasses.send(SJUniWatch.CMD_VIDEO_PREVIEW, 1, start, divide = 1)
        // The new frame holds 2 of its 6 announced bytes, and 9 more make 11, which is past the
        // length.
        glasses.send(SJUniWatch.CMD_VIDEO_PREVIEW, 1, ByteArray(9), divide = 3, index = 1)
        assertArrayEquals(byteArrayOf(0), glasses.written.last().payload)
        assertEquals(1, frames.values().size)
    }

    @Test
    fun sdkReadsTurnTheDevicesBytesIntoValuesAndErrors() {
        val counts = glasses.watch.mediaCountInfo.test()
        assertEquals("5712", glasses.lastNodes().items.single().urnText())
        // The sixteen bytes are four little-endian ints, read in order as the photo, video, record
        // and music counts.
        glasses.sendNode("5712", ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(3).putInt(2).putInt(1).putInt(0).array())
        assertEquals(listOf(3, 2, 1, 0), counts.values().single().let { listOf(it.photo_num, it.video_num, it.record_num, it.music_num) })

        val languages = glasses.watch.wmApps.appLanguage.syncLanguageList.test()
        // Two entries follow the opening bytes, each a code and a name written with
        // NodeCodec.string; zh-cn, the entry after the byte 1, is read as the current language.
        glasses.sendNode("1040", byteArrayOf(2, 0) + NodeCodec.string("en") + NodeCodec.string("English") +
            byteArrayOf(1) + NodeCodec.string("zh-cn") + NodeCodec.string("中文"))
        assertEquals("zh-cn", languages.values().single().single { it.curr_lang }.bcp)

        val refused = glasses.watch.deviceSDInfo.test()
        // An error-code answer of 3 becomes an SJException instead of a value.
        glasses.sendNode("5713", byteArrayOf(3), DataFormat.FMT_ERRCODE)
        refused.assertError(SJException::class.java)
    }

    @Test
    fun aRequestTheDeviceLeavesUnansweredTimesOut() {
        // Nothing answers deviceInfo, so after 50 ms it fails with WmTimeOutException.
        GlassesPlayer(timeoutMillis = 50).watch.deviceInfo.test()
            .awaitDone(5, TimeUnit.SECONDS).assertError(WmTimeOutException::class.java)
    }
}
