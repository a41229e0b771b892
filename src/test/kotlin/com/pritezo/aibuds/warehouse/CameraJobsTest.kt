package com.pritezo.aibuds.warehouse

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.pritezo.aibuds.MyApplication
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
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
        // A 4x4 grey frame (I420 planes).
        val frame = mapOf(
            "width" to 4, "height" to 4, "rotationDegrees" to 0, "isFrontCamera" to false,
            "yBytes" to ByteArray(16) { 0x80.toByte() }, "uBytes" to ByteArray(4) { 0x80.toByte() }, "vBytes" to ByteArray(4) { 0x80.toByte() },
        )
        val update = dart.call("updateCameraPreview", frame)
        assertTrue(dart.await { update.answered })
        // The watch asks for a 4x4 frame of at most 4096 bytes: it gets a JPEG in pieces, the last one telling the size.
        watch.peripheral.notify(PREVIEW_NOTIFY, byteArrayOf(0xAA.toByte(), 0x55, 0, 0, 0, 0, 4, 0, 4, 0, 0x10, 0, 0, 0, 1))
        assertTrue(dart.await { request.isNotEmpty() && request.last().let { it[it.size - 4] == 1.toByte() && it.last() == 0.toByte() } })
        val jpeg = request.flatMap { it.dropLast(1).toList() }
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
        assertTrue(dart.call("stopCameraPreview").answered)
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
