/*
 * Tests BaseConnector's BLE connection cycle against a simulated peripheral under Robolectric.
 * setUp enables the shadow adapter and registers a peripheral with one service holding a write and
 * a notify characteristic. It builds a connector whose SimpleBleConnection passes data through
 * handler, with a retry interval of 1. Each test calls connect and polls the connector's state
 * with awaitState. The tests cover the pre-connected step, data in both directions, retries after
 * a lost link, the stop after a refused attempt, the back-off in the background and a disabled
 * auto-reconnect. tearDown releases the connector before clearing the peripheral registry.
 */
package com.pritezo.wearkit.base

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import com.polidea.rxandroidble3.RxBleClient
import com.polidea.rxandroidble3.RxBlePeripheral
import com.pritezo.wearkit.base.connector.AbsSimpleConnectionHandler
import com.pritezo.wearkit.base.connector.AutoReconnectMode
import com.pritezo.wearkit.base.connector.BaseConnector
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.connector.DisconnectedCause
import com.pritezo.wearkit.base.connector.InterruptedConnectionException
import com.pritezo.wearkit.base.connector.SimpleBleConnection
import io.reactivex.rxjava3.core.Completable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Collections
import java.util.UUID
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BaseConnectorTest {

    private val app = RuntimeEnvironment.getApplication()
    private val address = "AA:BB:CC:DD:EE:01"
    private val service = UUID.fromString("000001ff-3c17-d293-8e48-14fe2e4da212")
    private val write = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb")
    private val notify = UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb")
    /**
     * Synchronized because the handler appends from the connection's callbacks while the test
     * thread reads it.
     */
    private val received = Collections.synchronizedList(ArrayList<ByteArray>())
    private lateinit var peripheral: RxBlePeripheral
    private lateinit var connector: BaseConnector<SimpleBleConnection>
    private val lifecycle = ProcessLifecycleManager()
    /**
     * The connection factory is given this handler, so the test writes through it and sees
     * incoming notifications in received.
     */
    private val handler = object : AbsSimpleConnectionHandler() {
        override fun onReadData(data: ByteArray) {
            received.add(data)
        }
    }

    @Before
    fun setUp() {
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        peripheral = RxBlePeripheral(address, "W1").addService(
            BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                addCharacteristic(BluetoothGattCharacteristic(write, BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
                addCharacteristic(BluetoothGattCharacteristic(notify, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0))
            })
        RxBlePeripheral.register(peripheral)
        lifecycle.setForeground(true)
        connector = BaseConnector.BleBuilder(app, RxBleClient.create(app), lifecycle,
            BluetoothHelper.newInstance(app, "T#"), SimpleBleConnection.Factory(handler))
            .setMainServiceUUID(service)
            .setMainCharacteristicUUID(write, notify)
            .build()
        // The lost-link test relies on this to expect the retry about a second later.
        connector.autoReconnectInterval = 1
    }

    @After
    fun tearDown() {
        connector.release()
        RxBlePeripheral.clear()
    }

    /**
     * Polls every 10 ms for up to five seconds. The final assert reports the last state seen if it
     * never arrives.
     */
    private fun awaitState(state: ConnectorState) {
        val deadline = System.currentTimeMillis() + 5000
        while (connector.state != state && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(state, connector.state)
    }

    @Test
    fun connectsThroughThePreConnectedStepAndCarriesData() {
        // Replaying and subscribing at once keeps every state from connect on, so take(3) can read
        // them after the fact.
        val states = connector.observeState().replay().autoConnect()
        states.subscribe()
        var preConnectedRuns = 0
        // Each run of the returned Completable counts once, so the count shows how often the
        // pre-connected step ran.
        connector.registerPreConnectedOperation { Completable.fromAction { preConnectedRuns++ } }

        connector.connect(address)
        awaitState(ConnectorState.CONNECTED)
        assertEquals(listOf(ConnectorState.CONNECTING, ConnectorState.PRE_CONNECTED, ConnectorState.CONNECTED),
            states.take(3).toList().blockingGet())
        assertEquals(1, preConnectedRuns)

        val writes = peripheral.writes().test()
        // blockingAwait waits until the write is done before the peripheral's writes are checked.
        handler.writeDataAsync(byteArrayOf(1, 2, 3))!!.blockingAwait()
        assertTrue(writes.values().single().value.contentEquals(byteArrayOf(1, 2, 3)))
        peripheral.notify(notify, byteArrayOf(9))
        assertTrue(received.single().contentEquals(byteArrayOf(9)))

        // New credentials run the pre-connected steps again on the same link.
        connector.newPreConnectedSignal()
        awaitState(ConnectorState.CONNECTED)
        assertEquals(2, preConnectedRuns)
    }

    @Test
    fun lostLinkIsRetriedAndRefusalStopsTheAttempts() {
        connector.connect(address)
        awaitState(ConnectorState.CONNECTED)
        // The peripheral is made unconnectable before the link drops, so the immediate reconnect
        // fails. The connector then waits in PRE_CONNECTING with no connection and a retry time in
        // the future.
        peripheral.setConnectable(false)
        peripheral.disconnect()
        awaitState(ConnectorState.PRE_CONNECTING)
        assertTrue(connector.nextRetryTime > System.currentTimeMillis())
        assertEquals(null, connector.connection)

        // The retry, a second later, meets a refusal (for example a failed login): not retried.
        connector.registerPreConnectedOperation { Completable.error(InterruptedConnectionException(1)) }
        peripheral.setConnectable(true)
        awaitState(ConnectorState.DISCONNECTED)
        assertTrue(connector.disconnectedCause is DisconnectedCause.Interrupted)
        assertEquals(address, connector.device!!.address)
    }

    @Test
    fun connectAfterCloseIsRetriedAtOnceWhenTheAppComesToTheForeground() {
        // Long in the background: the retry delay grows with each failed attempt.
        lifecycle.setForeground(false)
        // Advances the main looper's clock by two minutes while in the background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        connector.close()
        peripheral.setConnectable(false)
        connector.connect(address)
        // The second failure puts the next attempt 2 s away, beyond one interval.
        val deadline = System.currentTimeMillis() + 5000
        // Waits until the next attempt is at least 1200 ms away, more than the one-second
        // interval, or until five seconds pass.
        while (connector.nextRetryTime - System.currentTimeMillis() < 1200 && System.currentTimeMillis() < deadline) Thread.sleep(10)

        peripheral.setConnectable(true)
        lifecycle.setForeground(true)
        // Checked at once after the return to the foreground, with no polling, so the retry must
        // not wait for nextRetryTime.
        assertEquals(ConnectorState.CONNECTED, connector.state)
    }

    @Test
    fun disabledAutoReconnectGivesUpAndCloseForgetsTheDevice() {
        connector.autoReconnectMode = AutoReconnectMode.DISABLED
        peripheral.setConnectable(false)
        val errors = connector.observeError().test()
        connector.connect(address)
        awaitState(ConnectorState.DISCONNECTED)
        // The single error has attempt 0 and forbids a retry, so the first failure is final.
        errors.awaitCount(1).assertValue { !it.allowRetry && it.attempt == 0 }
        assertEquals(DisconnectedCause.AutoReconnectDisabled, connector.disconnectedCause)

        connector.close()
        // close forgets the device that the failed connect kept, and the cause changes to
        // ActiveClose.
        assertEquals(null, connector.device)
        assertEquals(DisconnectedCause.ActiveClose, connector.disconnectedCause)
    }
}
