/*
 * Robolectric tests that drive ShenJuConnector through a bind against a GattGlasses peripheral,
 * then check what the glasses received and what the connector stored. Each test gets a fresh
 * connector over an SJUniWatch built on an RxBleClient. Bluetooth is switched on in the shadow
 * adapter, and the glasses are primed with answerSettings. tearDown releases the connector and
 * clears the registered peripherals, so the next test starts with none. Results arrive
 * asynchronously, so the tests poll for up to five seconds instead of blocking on a result.
 */
package com.pritezo.wearkit.shenju

import android.bluetooth.BluetoothManager
import android.content.Context
import com.dornerex.sdk.SJUniWatch
import com.polidea.rxandroidble3.RxBleClient
import com.polidea.rxandroidble3.RxBlePeripheral
import com.pritezo.wearkit.apis.exception.WKAuthException
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.ProcessLifecycleManager
import com.pritezo.wearkit.base.connector.AuthMode
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.connector.DisconnectedReason
import com.pritezo.wearkit.shenju.util.ConnectionStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class ShenJuConnectorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val glasses = GattGlasses("AA:BB:CC:DD:EE:02")
    private lateinit var watch: SJUniWatch
    private lateinit var connector: ShenJuConnector

    @Before
    fun setUp() {
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        watch = object : SJUniWatch(app, 1000, null, RxBleClient.create(app)) {}
        connector = ShenJuConnector(app, ProcessLifecycleManager().apply { setForeground(true) },
            BluetoothHelper.newInstance(app, "SJ#"), ConnectionStorage(app), watch, false, false)
        glasses.answerSettings()
    }

    @After
    fun tearDown() {
        connector.release()
        RxBlePeripheral.clear()
    }

    /**
     * Polls every 10 ms for up to five seconds, then asserts, so a state that never comes fails
     * with the state last seen instead of hanging.
     */
    private fun awaitState(state: ConnectorState) {
        val deadline = System.currentTimeMillis() + 5000
        while (connector.connectorState != state && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(state, connector.connectorState)
    }

    @Test
    fun bindingConnectsAndReadsTheDevicesSettings() {
        connector.connect(WKDeviceType.SHEN_JU, glasses.address, AuthMode.BIND, null, "user-7")
        awaitState(ConnectorState.CONNECTED)
        // first throws if no 102E node was sent. In the bind data, byte 0 is 0, byte 17 holds the
        // user id's length and the id starts at byte 18. For example, "user-7" gives a length of 6
        // and is read from bytes 18 to 23.
        val bind = glasses.received.first { String(it.urn) == "102E" }.data
        assertEquals(0, bind[0].toInt())
        assertEquals("user-7", String(bind, 18, bind[17].toInt()))
        val config = connector.getInfoStore()
        // Each value traces back to answerSettings: G1 from the 1001 device info, raise-to-wake
        // from isScreenWakeEnabled in 3101, and 180 from maxHeartRate in 3104.
        assertEquals("G1", config.currentDeviceInfo.model)
        assertTrue(config.isRaiseWakeupEnabled)
        assertEquals(180, config.heartRateAlerts.maxHeartRate)
        assertTrue(connector.isBindOrLogin())
        assertTrue(connector.deviceToken.isNotEmpty())
        // The user's profile went to the device: male, age 20, 170 cm, 50 kg by default.
        val user = String(glasses.received.last { String(it.urn) == "3106" }.data)
        assertTrue(user, user.contains("\"age\":20"))
    }

    @Test
    fun aRefusedBindEndsDisconnectedAsABindFailure() {
        // Replaces the status 0 that setUp gave 102E, so the bind is answered with code 5.
        glasses.status("102E", 5)
        // Subscribed before connect; single below demands exactly one error.
        val errors = connector.observeConnectorError().test()
        connector.connect(WKDeviceType.SHEN_JU, glasses.address, AuthMode.BIND, null, "user-7")
        val deadline = System.currentTimeMillis() + 5000
        while (connector.disconnectedReason != DisconnectedReason.AUTH_BIND_FAILED && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(DisconnectedReason.AUTH_BIND_FAILED, connector.disconnectedReason)
        assertEquals(ConnectorState.DISCONNECTED, connector.connectorState)
        // Refused (5), not timed out (3).
        assertEquals(5, (errors.values().single().throwable as WKAuthException).errorCode)
    }
}
