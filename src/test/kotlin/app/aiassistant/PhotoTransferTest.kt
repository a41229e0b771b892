/*
 * Checks the photo library API. A delete request carries the file name as raw bytes and returns
 * the device's code. An unanswered request times out. Photo data sent in numbered parts is joined
 * into one element and acknowledged. Parts go in with glasses.send under CMD_PHOTO_LIBRARY; in
 * these tests divide is 1 on the first part, 2 on a middle one and 3 on the last.
 */
package app.aiassistant

import com.base.sdk.exception.WmTimeOutException
import com.dornerex.sdk.GlassesPlayer
import com.dornerex.sdk.SJUniWatch
import com.dornerex.sdk.urnText
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PhotoTransferTest {

    @Test
    fun deletingAPhotoSendsItsNameAndReturnsTheDevicesCode() {
        val glasses = GlassesPlayer()
        val result = glasses.watch.wmApps.appPhotoLibrary.letDeviceDelPhoto("IMG_1.jpg").test()
        val node = glasses.lastNodes().items.single()
        assertEquals("7400", node.urnText())
        assertArrayEquals("IMG_1.jpg".toByteArray(), node.data)
        // The device's single answer byte, 2, is handed back as the result.
        glasses.sendNode("7400", byteArrayOf(2))
        result.assertValue(2)
    }

    @Test
    fun anUnansweredRequestFailsWithATimeout() {
        // With a 50 ms timeout the request fails with WmTimeOutException instead of waiting on.
        val glasses = GlassesPlayer(timeoutMillis = 50)
        glasses.watch.wmApps.appPhotoLibrary.letDeviceSendPhotoNames().test()
            .awaitDone(5, TimeUnit.SECONDS).assertError(WmTimeOutException::class.java)
    }

    @Test
    fun aPhotoInPartsIsJoinedAndAcknowledged() {
        val glasses = GlassesPlayer()
        val photos = glasses.watch.wmApps.appPhotoLibrary.observeImgElementOrImgNames.test()
        // The first part's payload is a leading 0, then the total length 4 as a little-endian int
        // (4, 0, 0, 0), then the first two data bytes.
        glasses.send(SJUniWatch.CMD_PHOTO_LIBRARY, 1, byteArrayOf(0, 4, 0, 0, 0, 1, 2), divide = 1, index = 0)
        glasses.send(SJUniWatch.CMD_PHOTO_LIBRARY, 1, byteArrayOf(3, 4), divide = 3, index = 1)
        val photo = photos.values().single()
        assertEquals(9, photo.frameType)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), photo.frameData)
        // Once the last part completes the length, the app writes one packet with cmdType 0x4a,
        // cmdId 9 and payload 1.
        val ack = glasses.written.last()
        assertEquals(0x4a.toByte(), ack.cmdType)
        assertEquals(9.toShort(), ack.cmdId)
        assertArrayEquals(byteArrayOf(1), ack.payload)
    }

    @Test
    fun aPartTheDeviceSendsTwiceIsJoinedOnce() {
        val glasses = GlassesPlayer()
        val photos = glasses.watch.wmApps.appPhotoLibrary.observeImgElementOrImgNames.test()
        glasses.send(SJUniWatch.CMD_PHOTO_LIBRARY, 1, byteArrayOf(0, 6, 0, 0, 0, 1, 2), divide = 1, index = 0)
        glasses.send(SJUniWatch.CMD_PHOTO_LIBRARY, 1, byteArrayOf(3, 4), divide = 2, index = 1)
        // The repeated index 1 must not add 3, 4 a second time, so the result stays at the six
        // bytes announced.
        glasses.send(SJUniWatch.CMD_PHOTO_LIBRARY, 1, byteArrayOf(3, 4), divide = 2, index = 1)
        glasses.send(SJUniWatch.CMD_PHOTO_LIBRARY, 1, byteArrayOf(5, 6), divide = 3, index = 2)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5, 6), photos.values().single().frameData)
    }
}
