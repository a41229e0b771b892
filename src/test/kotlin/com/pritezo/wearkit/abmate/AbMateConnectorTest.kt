/*
 * Drives AbMateSDK's connector against a simulated BLE earphone under Robolectric. connect()
 * registers the earphone, records every write on the write characteristic in requests, and answers
 * two commands with framed notifications. It then builds the SDK and connects, idling the main
 * looper until four requests have arrived. The first test reads the connection state, the cached
 * link values and the information request out of requests. The second adds a scripted second
 * service and sends a firmware file through sdk.otaAbility. tearDown clears the peripheral
 * registry so that each test registers its own earphone.
 */
package com.pritezo.wearkit.abmate

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import com.galvozo.devicemanager.DeviceCommManager
import com.polidea.rxandroidble3.RxBleClient
import com.polidea.rxandroidble3.RxBlePeripheral
import com.pritezo.wearkit.abmate.apis.AbMateSDK
import com.pritezo.wearkit.apis.internal.DataShareManager
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.ProcessLifecycleManager
import com.pritezo.wearkit.base.connector.AuthMode
import com.pritezo.wearkit.base.connector.ConnectorState
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Collections
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AbMateConnectorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val address = "AA:BB:CC:DD:EE:02"
    private val write = UUID.fromString("0000ff17-0000-1000-8000-00805f9b34fb")
    private val notify = UUID.fromString("0000ff18-0000-1000-8000-00805f9b34fb")
    /**
     * Synchronized because the write subscriber appends to it while the loop in connect() reads
     * its size.
     */
    private val requests = Collections.synchronizedList(ArrayList<ByteArray>())

    @After
    fun tearDown() = RxBlePeripheral.clear()

    private val earphone = RxBlePeripheral(address, "Buds").addService(service("fdb3", write, notify))
    private lateinit var sdk: AbMateSDK

    /**
     * Expands a four-hex-digit id into a full UUID. Every characteristic gets both the write and
     * notify properties and no permissions.
     */
    private fun service(id: String, vararg chars: UUID) =
        BluetoothGattService(UUID.fromString("0000$id-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            chars.forEach { addCharacteristic(BluetoothGattCharacteristic(it, BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)) }
        }

    /** Connects the SDK to the earphone, which answers the packet size (244) and coprocessor (3). */
    private fun connect() {
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        RxBlePeripheral.register(earphone)
        earphone.writes().filter { it.characteristic == write }.subscribe { w ->
            requests += w.value
            // The second byte of each request selects the answer. Masking with 0xFF makes the byte
            // unsigned, so that 0xE0 matches instead of -32.
            val answer = when (w.value[1].toInt() and 0xFF) {
                // This is only answered for a five-byte request ending in 0x24. Its 244 is the
                // value the first test expects as maxPacketSize.
                0x10 -> if (w.value.size == 5 && w.value[4] == 0x24.toByte()) byteArrayOf(0x24, 2, 244.toByte(), 0) else null
                // The 3 here is what the first test expects as cachedDeviceCoprocessor.
                0xE0 -> byteArrayOf(3)
                else -> null
            }
            // The reply is framed as a response carrying the request's own command byte and goes
            // out on the notify characteristic. Any other command gets no reply.
            answer?.let { earphone.notify(notify, DeviceCommManager.frame(DeviceCommManager.TYPE_RESPONSE, 0, w.value[1], it)) }
        }
        // The DataShareManager is a lazy that throws if it is ever resolved, so the connect path
        // must not touch it. The lifecycle is set to the foreground before the build.
        sdk = AbMateSDK.Builder(app, ProcessLifecycleManager().apply { setForeground(true) }, lazy<DataShareManager> { error("unused") })
            .setRxBleClient(RxBleClient.create(app))
            .setBluetoothHelper(BluetoothHelper.newInstance(app, "T#"))
            .build()
        val connector = sdk.connector
        // Runs whatever the build posted to the main looper before connect is called.
        shadowOf(Looper.getMainLooper()).idle()
        connector.connect(WKDeviceType.AB_MATE, address, AuthMode.AUTO, "EARPHONE", "1")
        val deadline = System.currentTimeMillis() + 5000
        // Polls for up to five seconds of wall time, idling the looper each round. A timeout is
        // not an error here, and the tests' assertions report it instead.
        while (requests.size < 4 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun connectingAsksThePacketSizeAndCoprocessorThenTheEarphoneInformation() {
        connect()
        assertEquals(ConnectorState.CONNECTED, sdk.connector.connectorState)
        val commManager = sdk.abMateManager.repository.deviceCommManager
        assertEquals(244, commManager.maxPacketSize)
        assertEquals(3, commManager.cachedDeviceCoprocessor)
        // Connected as an earphone: its information entries 1 to 0x23 in one request, written in
        // pieces of the link's size.
        val info = requests.drop(2).fold(ByteArray(0)) { acc, piece -> acc + piece }
        assertArrayEquals(ByteArray(0x23) { (it + 1).toByte() }, info.copyOfRange(4, info.size))
        sdk.release()
    }

    @Test
    fun ufwFirmwareGoesThroughTheJieliSessionAfterTheDeviceCheck() {
        val ae01 = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb")
        val ae02 = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb")
        // Added before connect() registers the earphone, so the device offers the second service
        // from the start.
        earphone.addService(service("ae00", ae01, ae02))
        val firmware = ByteArray(30) { it.toByte() }
        val received = ByteArray(30)
        // The device passes the check, asks for the firmware in pieces of 12 bytes, then takes it.
        earphone.writes().filter { it.characteristic == ae01 }.subscribe { w ->
            val v = w.value
            when (v[0].toInt()) {
                0x01 -> earphone.notify(ae02, byteArrayOf(0x01, 0, 0))
                0x02, 0x03 -> {
                    // A 0x03 write carries a big-endian offset in bytes 1 to 4 and data from byte
                    // 5 on. The data is copied into received at that offset.
                    if (v[0].toInt() == 0x03) v.copyInto(received, ByteBuffer.wrap(v, 1, 4).int, 5)
                    // A 0x02 write starts at offset 0. A 0x03 write moves on by its data length,
                    // for example from offset 12 with 12 data bytes to 24.
                    val next = if (v[0].toInt() == 0x02) 0 else ByteBuffer.wrap(v, 1, 4).int + v.size - 5
                    // While under 30 bytes, the device asks for 12 more bytes at the next offset
                    // in a seven-byte 0x03 notification. At 30 it ends with 0x04. Requests go to
                    // offsets 0, 12 and 24.
                    earphone.notify(ae02, if (next < 30) ByteBuffer.allocate(7).put(0x03).putInt(next).putShort(12).array() else byteArrayOf(0x04, 0, 0))
                }
            }
        }
        // The scripted subscriber exists before connect(), so no OTA write can arrive unanswered.
        connect()
        val file = File.createTempFile("earphone", ".ufw").apply { writeBytes(firmware) }
        val progress = sdk.otaAbility.ota(file).test()
        progress.awaitDone(10, TimeUnit.SECONDS)
        progress.assertComplete()
        assertEquals(100, progress.values().last())
        // Equal arrays prove every piece arrived at its own offset.
        assertArrayEquals(firmware, received)
        sdk.release()
    }
}
