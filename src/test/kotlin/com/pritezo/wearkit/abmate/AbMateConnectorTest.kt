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
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class AbMateConnectorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val address = "AA:BB:CC:DD:EE:02"
    private val write = UUID.fromString("0000ff17-0000-1000-8000-00805f9b34fb")
    private val notify = UUID.fromString("0000ff18-0000-1000-8000-00805f9b34fb")
    private val requests = Collections.synchronizedList(ArrayList<ByteArray>())

    @After
    fun tearDown() = RxBlePeripheral.clear()

    @Test
    fun connectingAsksThePacketSizeAndCoprocessorThenTheEarphoneInformation() {
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        val earphone = RxBlePeripheral(address, "Buds").addService(
            BluetoothGattService(UUID.fromString("0000fdb3-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                addCharacteristic(BluetoothGattCharacteristic(write, BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
                addCharacteristic(BluetoothGattCharacteristic(notify, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0))
            })
        RxBlePeripheral.register(earphone)
        // The earphone answers the packet-size question (244) and the coprocessor one (3).
        earphone.writes().subscribe { w ->
            requests += w.value
            val answer = when (w.value[1].toInt() and 0xFF) {
                0x10 -> if (w.value.size == 5 && w.value[4] == 0x24.toByte()) byteArrayOf(0x24, 2, 244.toByte(), 0) else null
                0xE0 -> byteArrayOf(3)
                else -> null
            }
            answer?.let { earphone.notify(notify, DeviceCommManager.frame(DeviceCommManager.TYPE_RESPONSE, 0, w.value[1], it)) }
        }
        val sdk = AbMateSDK.Builder(app, ProcessLifecycleManager().apply { setForeground(true) }, lazy<DataShareManager> { error("unused") })
            .setRxBleClient(RxBleClient.create(app))
            .setBluetoothHelper(BluetoothHelper.newInstance(app, "T#"))
            .build()

        val connector = sdk.connector
        shadowOf(Looper.getMainLooper()).idle()
        connector.connect(WKDeviceType.AB_MATE, address, AuthMode.AUTO, "EARPHONE", "1")
        val deadline = System.currentTimeMillis() + 5000
        while (requests.size < 4 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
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
}
