package com.pritezo.aibuds.abmate

import android.bluetooth.BluetoothDevice
import com.pritezo.aibuds.Dart
import com.pritezo.aibuds.MyApplication
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Connecting, the pair's state, authentication, reset, power off and disconnecting, as Flutter asks for them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class AbMateConnectionJobsTest {

    @Test
    fun connectsToTheAdvertisedAddressReportsItsStateAndResetClearsIt() {
        val dart = Dart.start()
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
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertEquals(true, dart.call("getOfflineSpeechState").value)

        assertFalse(dart.call("retryAuth").answered)
        assertEquals(0x31, glasses.last().command)
        assertArrayEquals(byteArrayOf(1), glasses.last().payload)
        dart.call("deviceShutDown")
        assertEquals(0x23, glasses.last().command)

        dart.call("earPhoneReset")
        assertEquals(0x24, glasses.last().command)
        glasses.answer(0x24, 0)
        assertTrue(dart.await { states.last() == 0 })
    }

    @Test
    fun disconnectClosesTheLinkAndRemovesTheBond() {
        val dart = Dart.start()
        val states = dart.listen("earphoneState")
        AbMateLink(dart).connect(AbMateLink.advertisement("00:11:22:33:44:55"), "EARPHONE")
        val device = MyApplication.wearKit.connector.device!!
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(device).setCreatedBond(true)

        assertFalse(dart.call("disConnectEarphone").answered)
        assertTrue(dart.await { states.last() == 0 })
        assertEquals(BluetoothDevice.BOND_NONE, device.bondState)
    }
}
