package com.pritezo.aibuds.warehouse

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.graphics.BitmapFactory
import android.graphics.Color
import com.pritezo.aibuds.MyApplication
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.util.Collections
import java.util.UUID

/** The watch as the phone camera's remote: shutter messages both ways, and the preview shown on the watch. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class CameraJobsTest : WatchStart() {

    @Test
    fun shutterMessagesGoBothWays() {
        connect()
        val messages = dart.listen("camera")
        assertTrue(dart.call("setCameraInfo", mapOf("minZoom" to 1, "maxZoom" to 4.0)).answered)
        // The camera opened by the user: 7/2 with 1; no answer.
        assertFalse(dart.call("setCameraStatus", mapOf("status" to true)).answered)
        assertArrayEquals(byteArrayOf(1), watch.next(7, 2).keyData)
        // Message 1 closes the camera on the watch, then the camera status is set off as well.
        val close = dart.call("sendCameraMessage", mapOf("status" to 1))
        assertTrue(dart.await { close.answered })
        assertEquals(null, close.errorCode)
        assertArrayEquals(byteArrayOf(0), watch.next(7, 2).keyData)
        assertArrayEquals(byteArrayOf(0), watch.next(7, 2).keyData)
        // The watch's shutter (7/1), switch (7/4) and exit (7/5) reach Flutter as 3, 2 and 1.
        watchSays(7, 1); watchSays(7, 4); watchSays(7, 5)
        assertTrue("$messages", dart.await { messages.containsAll(listOf(3, 2, 1)) })
        assertEquals(listOf(3, 2, 1), messages.filter { it != 0 })
        // A zoom of 2x is message 14, which the watch kit does not send.
        assertTrue(dart.call("sendCameraZoom", mapOf("zoom" to 2.0)).answered)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun previewFramesAreSentWhenTheWatchAsks() {
        val request = Collections.synchronizedList(mutableListOf<ByteArray>())
        watch.peripheral.addService(BluetoothGattService(PREVIEW, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(BluetoothGattCharacteristic(PREVIEW_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
            addCharacteristic(BluetoothGattCharacteristic(PREVIEW_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0))
        })
        watch.peripheral.writes().filter { it.characteristic == PREVIEW_WRITE }.subscribe { request.add(it.value) }
        connect(deviceInfo(555))
        assertEquals(true, dart.call("isCameraSupportPreview").value)
        val start = dart.call("startCameraPreview", mapOf("fps" to 60))
        assertTrue(dart.await { start.answered })
        assertEquals(null, start.errorCode)
        // An 8x6 frame (I420 planes), red on the left half, blue on the right.
        val frame = mapOf(
            "width" to 8, "height" to 6, "rotationDegrees" to 0, "isFrontCamera" to false,
            "yBytes" to ByteArray(48) { (if (it % 8 < 4) 81 else 41).toByte() },
            "uBytes" to ByteArray(12) { (if (it % 4 < 2) 90 else 240).toByte() }, "vBytes" to ByteArray(12) { (if (it % 4 < 2) 240 else 110).toByte() },
        )
        val update = dart.call("updateCameraPreview", frame)
        assertTrue(dart.await { update.answered })
        // The watch asks for an 8x6 frame of at most 4096 bytes: it gets a JPEG in pieces, the last one telling the size.
        val ask = byteArrayOf(0xAA.toByte(), 0x55, 0, 0, 0, 0, 8, 0, 6, 0, 0x10, 0, 0, 0, 1)
        watch.peripheral.notify(PREVIEW_NOTIFY, ask)
        // Each piece ends with 1, the last one with 1, the size and 0 (one longer than a write is cut in two).
        val sent = { request.toList().flatMap { it.toList() } }
        assertTrue(dart.await { sent().let { it.size > 4 && it[it.size - 4] == 1.toByte() && it.last() == 0.toByte() } })
        val jpeg = sent().dropLast(3).chunked(request.first().size).flatMap { it.dropLast(1) }.toByteArray()
        val picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(listOf(8, 6), listOf(picture.width, picture.height))
        val (left, right) = picture.getPixel(1, 3) to picture.getPixel(6, 3)
        assertTrue("left %08x right %08x".format(left, right), Color.red(left) > 200 && Color.blue(left) < 60 && Color.blue(right) > 200 && Color.red(right) < 60)
        // After the stop the watch asks in vain.
        assertTrue(dart.call("stopCameraPreview").answered)
        request.clear()
        watch.peripheral.notify(PREVIEW_NOTIFY, ask)
        assertFalse(dart.await(500) { request.isNotEmpty() })
        // A frame without its U plane fails in the handler, which Flutter answers as an error.
        val broken = dart.call("updateCameraPreview", frame - "uBytes")
        assertEquals("error", broken.errorCode)
    }

    private companion object {
        val PREVIEW: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e25dcca8d")
        val PREVIEW_WRITE: UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e25dcca8d")
        val PREVIEW_NOTIFY: UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e25dcca8d")
    }
}
