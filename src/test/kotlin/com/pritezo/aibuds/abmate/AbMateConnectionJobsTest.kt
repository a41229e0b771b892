/*
 * Robolectric tests that start the app with Dart.start, listen on event channels, connect an
 * AbMateLink built from an advertisement and a device type, and then send method calls as Flutter
 * would. They check the commands that reach the link, the events that come back, and the Bluetooth
 * device's address and bond state. Calls that answer later are followed by dart.await, which runs
 * the main looper until the expected event arrives.
 */
package com.pritezo.aibuds.abmate

import android.bluetooth.BluetoothDevice
import com.pritezo.aibuds.Dart
import com.pritezo.aibuds.MyApplication
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration

/**
 * Connecting, the pair's state, authentication, reset, power off, disconnecting, and the camera
 * firmware that goes over the Bluetooth link itself, as Flutter asks for them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class AbMateConnectionJobsTest {

    @Test
    fun connectsToTheAdvertisedAddressReportsItsStateAndResetClearsIt() {
        val dart = Dart.start()
        // The listener is attached before connecting, so every state event from the connection is
        // collected.
        val states = dart.listen("earphoneState")
        // Bytes past the sixth address byte are not part of it; bytes of 0x80 and above stay two hex digits.
        val glasses = AbMateLink(dart).connect(
            AbMateLink.advertisement("A4:C1:08:0F:9E:52", 0x7F, 0x33), "GLASSES", 2,
            0x0E to byteArrayOf(1), 0x0F to byteArrayOf(0), 0x8B to byteArrayOf(2),
        )
        assertEquals("A4:C1:08:0F:9E:52", MyApplication.wearKit.connector.device!!.address)
        assertEquals(listOf(0, 3, 4, 6), states)
        assertEquals(true, dart.call("isTws").value)
        assertEquals(false, dart.call("isTwsConnected").value)

        // Glasses that report their authorization (2 or more) have offline speech a second after connecting.
        assertEquals(false, dart.call("getOfflineSpeechState").value)
        // The main looper advances 1100 ms, just past the one-second delay before offline speech
        // turns on.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertEquals(true, dart.call("getOfflineSpeechState").value)

        // retryAuth sends no reply right away; what it does is send command 0x31 with payload 1
        // over the link.
        assertFalse(dart.call("retryAuth").answered)
        assertEquals(0x31, glasses.last().command)
        assertArrayEquals(byteArrayOf(1), glasses.last().payload)
        dart.call("deviceShutDown")
        assertEquals(0x23, glasses.last().command)

        dart.call("earPhoneReset")
        assertEquals(0x24, glasses.last().command)
        // The device's answer of 0 to the reset command is what brings the state back to 0.
        glasses.answer(0x24, 0)
        assertTrue(dart.await { states.last() == 0 })
    }

    @Test
    fun captureConstraintsComeWhileConnectedAndDisconnectRemovesTheBond() {
        val dart = Dart.start()
        val states = dart.listen("earphoneState")
        val constraints = dart.listen("captureConstraints")
        val glasses = AbMateLink(dart).connect(AbMateLink.advertisement("00:11:22:33:44:55"), "GLASSES")
        // The durations come sorted without zeros or repeats.
        glasses.info(0xA6 to byteArrayOf(30, 15, 0, 15), 0xA7 to byteArrayOf(60), 0xA8 to byteArrayOf(20))
        val reported = JSONObject(constraints.last() as String)
        assertEquals("[15,30]", reported.getJSONArray("videoDurationOptions").toString())
        assertEquals(20, reported.getInt("minimumBatteryPercent"))
        assertTrue(reported.getBoolean("isComplete"))
        val device = MyApplication.wearKit.connector.device!!
        // The device is marked bonded here, so that disconnecting has a bond to remove.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(device).setCreatedBond(true)

        // The disconnect call gives no immediate reply; the test then waits for state 0, a cleared
        // bond and the constraints no longer complete.
        assertFalse(dart.call("disConnectEarphone").answered)
        assertTrue(dart.await { states.last() == 0 })
        assertEquals(BluetoothDevice.BOND_NONE, device.bondState)
        assertFalse(JSONObject(constraints.last() as String).getBoolean("isComplete"))
    }

    @Test
    fun glassesCameraFirmwareOfJieliGoesOverTheLinkAfterTheDeviceCheck() {
        val dart = Dart.start()
        val link = AbMateLink(dart)
        link.connect(AbMateLink.advertisement("A4:C1:08:0F:9E:52"), "GLASSES")
        val states = dart.listen("glassCameraOtaState")
        val firmware = ByteArray(30) { it.toByte() }
        val file = File.createTempFile("camera", ".ufw").apply { writeBytes(firmware) }
        dart.idle()
        // The looper is idled and the link drained before the update starts, so the reads that
        // follow begin with the update's first message.
        link.drain()
        assertEquals(true, dart.call("startQZOta", mapOf("otaUrl" to file.path)).value)
        // The JieLi stand-in's exchange: the check, the size, then the device asks for pieces of 12 bytes.
        assertEquals(0x01, link.read(17)[0].toInt())
        link.write(byteArrayOf(0x01, 0, 0))
        // The size message is 0x02 followed by 30 as a big-endian int (ByteBuffer's default
        // order), five bytes in all.
        assertArrayEquals(ByteBuffer.allocate(5).put(0x02).putInt(30).array(), link.read(5))
        val received = ByteArray(30)
        // Offsets 0, 12 and 24 ask for 12, 12 and 6 bytes. Each request is 7 bytes (0x03, an int
        // offset, a short length), and each answer has a 5-byte header that is skipped when
        // copying.
        for (offset in 0 until 30 step 12) {
            val length = minOf(12, 30 - offset)
            link.write(ByteBuffer.allocate(7).put(0x03).putInt(offset).putShort(length.toShort()).array())
            link.read(5 + length).copyInto(received, offset, 5)
        }
        // 0x04 ends the exchange, after which a state event of 3 must arrive and the reassembled
        // bytes must equal the file.
        link.write(byteArrayOf(0x04, 0, 0))
        assertTrue(dart.await { states.any { JSONObject(it as String).getInt("state") == 3 } })
        assertArrayEquals(firmware, received)
        assertEquals(100, JSONObject(states.last() as String).getInt("progress"))
    }
}
