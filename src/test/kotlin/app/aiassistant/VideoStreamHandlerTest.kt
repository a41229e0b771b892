/*
 * Hands message parts straight to VideoStreamHandler, then checks the frame it joins and the
 * acknowledgement it writes through the watch. part() builds a MsgBean with a blank header in
 * which just the divide value changes: 1, 2 and 3 for the first, middle and last part.
 */
package app.aiassistant

import com.dornerex.sdk.GlassesPlayer
import com.dornerex.sdk.entity.MsgBean
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class VideoStreamHandlerTest {
    private val glasses = GlassesPlayer()
    private val handler = VideoStreamHandler(glasses.watch)

    private fun part(divide: Int, payload: ByteArray) =
        MsgBean(ByteArray(MsgBean.HEADER_SIZE), 0x1e, 0, 1, divide.toByte(), 0, 0, 0, payload)

    @Test
    fun aFrameInThreePartsIsJoinedAndAcknowledged() {
        val frames = handler.dataMsgLoading.test()
        // The start byte is 9, then the length 6 as a little-endian int, then bytes 1 and 2; the
        // next two parts bring bytes 3 to 6.
        val start = byteArrayOf(9) + ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(6).array() + byteArrayOf(1, 2)
        handler.handleFrameMessage(part(1, start))
        handler.handleFrameMessage(part(2, byteArrayOf(3, 4)))
        handler.handleFrameMessage(part(3, byteArrayOf(5, 6)))
        val frame = frames.values().single()
        assertEquals(6, frame.frameLen)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5, 6), frame.frameData)
        // The acknowledgement written after the joined frame has payload 1.
        assertArrayEquals(byteArrayOf(1), glasses.written.last().payload)
    }
}
