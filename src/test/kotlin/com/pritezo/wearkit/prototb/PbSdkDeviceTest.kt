/*
 * Drives PbSDK as the app builds it, against an RxBlePeripheral registered with one service that
 * holds a write and a notify characteristic. setUp subscribes to the peripheral's writes. For each
 * write it waits 10 ms, splits the bytes into frames and appends every request to requests. When
 * answer has data for a request's cmd and key, a reply with that request's sequence is encoded and
 * notified. connect binds and blocks until CONNECTED, and push sends unasked packets over the same
 * notify characteristic. Tests assert on the returned models and on the recorded requests;
 * tearDown stops the watch, releases the SDK and clears the registered peripherals.
 */
package com.pritezo.wearkit.prototb

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import com.polidea.rxandroidble3.RxBleClient
import com.polidea.rxandroidble3.RxBlePeripheral
import com.pritezo.wearkit.apis.model.WKBattery
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.apis.model.special.WKScreenLock
import com.pritezo.wearkit.base.ProcessLifecycleManager
import com.pritezo.wearkit.base.connector.AuthMode
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.prototb.apis.PbSDK
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.packet.serialization.PacketSerializerImpl
import com.pritezo.wearkit.prototb.internal.pb._AuthResponse
import com.pritezo.wearkit.prototb.internal.pb._BatteryInfo
import com.pritezo.wearkit.prototb.internal.pb._CommonResponse
import com.pritezo.wearkit.prototb.internal.pb._Configs
import com.pritezo.wearkit.prototb.internal.pb._DeviceInfo
import com.pritezo.wearkit.prototb.internal.pb._FileDataResponse
import com.pritezo.wearkit.prototb.internal.pb._FileHeadResponse
import com.pritezo.wearkit.prototb.internal.pb._LockObj
import com.pritezo.wearkit.prototb.internal.pb._RealtimeData
import com.pritezo.wearkit.prototb.internal.pb._RealtimeOperation
import com.pritezo.wearkit.prototb.internal.pb._Shape
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.RandomAccessFile
import java.util.Collections
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32

/**
 * The kit as the app joins it (PbSDK), over the RxAndroidBle3 stand-in; the test plays the watch,
 * answering each request frame with the reply the kit waits for.
 */
@RunWith(RobolectricTestRunner::class)
class PbSdkDeviceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val address = "AA:BB:CC:DD:EE:10"
    private val service = UUID.fromString("000001ff-3c17-d293-8e48-14fe2e4da212")
    private val write = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb")
    private val notify = UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb")
    /**
     * Synchronized because writes are recorded on the single scheduler's thread while the test
     * thread reads the list.
     */
    private val requests = Collections.synchronizedList(ArrayList<ProtocolPacket>())
    private lateinit var peripheral: RxBlePeripheral
    private lateinit var device: Disposable
    private lateinit var sdk: PbSDK

    /** The watch's answers, by cmd and key of the request. */
    private fun answer(request: ProtocolPacket): ByteArray? = when (request.cmd to request.key) {
        3.toByte() to 1.toByte() -> _AuthResponse.newBuilder().setResult(0).setBindTime(1).build().toByteArray()
        2.toByte() to 1.toByte() -> _Configs.newBuilder()
            .setDeviceInfo(_DeviceInfo.newBuilder().setModel("PB-1").setShape(_Shape.newBuilder().setWidth(466).setHeight(466)))
            .build().toByteArray()
        2.toByte() to 24.toByte() -> _CommonResponse.newBuilder().setResult(0).build().toByteArray()
        3.toByte() to 9.toByte() -> _BatteryInfo.newBuilder().setLevel(73).setCharging(1).build().toByteArray()
        // A file sent to the watch: it holds the first [held] bytes of it already.
        6.toByte() to 0x21.toByte() -> _FileHeadResponse.newBuilder().setOldSize(held).setOldCrc32(heldCrc)
            .setPackageSize(960).setPackageCount(20).build().toByteArray()
        // The data reply gives held + 100, the full length of the file the OTA test writes.
        6.toByte() to 0x22.toByte() -> _FileDataResponse.newBuilder().setFileSize(held + 100).build().toByteArray()
        6.toByte() to 0x23.toByte() -> _CommonResponse.newBuilder().setResult(0).build().toByteArray()
        // Two requests share one plain success reply: cmd 5 key 48, and the lock at cmd 2 key
        // 0x56.
        5.toByte() to 48.toByte(), 2.toByte() to 0x56.toByte() -> _CommonResponse.newBuilder().setResult(0).build().toByteArray()
        else -> null
    }

    /**
     * 21,500,000 bytes held; the OTA file is 100 bytes longer.
     */
    private val held = 21_500_000
    /**
     * CRC32 over held zero bytes, worked out only when the file head is first answered, since it
     * runs over about 21.5 MB.
     */
    private val heldCrc by lazy { CRC32().apply { update(ByteArray(held)) }.value }

    @Before
    fun setUp() {
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        // The peripheral is named PB-1, the model the configs answer also reports, and is
        // registered so RxBleClient.create finds it at this address.
        peripheral = RxBlePeripheral(address, "PB-1").addService(
            BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                addCharacteristic(BluetoothGattCharacteristic(write, BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
                addCharacteristic(BluetoothGattCharacteristic(notify, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0))
            })
        RxBlePeripheral.register(peripheral)
        // One decoder serves every write for the whole test.
        val frames = PacketSerializerImpl.FrameDecoder()
        // The watch answers a moment after the write, as a device does; an answer sent while the
        // write is still running could reach the kit before it listens.
        device = peripheral.writes().delay(10, TimeUnit.MILLISECONDS, Schedulers.single()).subscribe { written ->
            for (request in frames.decode(written.value)) {
                requests += request
                // Requests with no answer are still recorded, so the order check in the battery
                // test sees them.
                val data = answer(request) ?: continue
                // The reply carries the request's cmd, key and sequence.
                val reply = ProtocolPacket(request.cmd, request.key, data).also { it.sequence = request.sequence }
                peripheral.notify(notify, PacketSerializerImpl.encode(reply))
            }
        }
        val lifecycle = ProcessLifecycleManager().apply { setForeground(true) }
        // Data sharing is a lazy that throws AssertionError, so any read of it fails the test.
        sdk = PbSDK.Builder(app, lifecycle, lazy { throw AssertionError("no data is shared") })
            .setRxBleClient(RxBleClient.create(app))
            .build()
    }

    @After
    fun tearDown() {
        // Disposing the write subscription stops further replies; RxBlePeripheral.clear then drops
        // the registration made in setUp.
        device.dispose()
        sdk.release()
        RxBlePeripheral.clear()
    }

    private fun connect() {
        sdk.connector.connect(WKDeviceType.PROTO_TB, address, AuthMode.BIND, "123456", "user-1")
        // Blocks until the state stream first shows CONNECTED, failing after 10 s.
        sdk.connector.observeConnectorState().filter { it == ConnectorState.CONNECTED }
            .firstOrError().timeout(10, TimeUnit.SECONDS).blockingGet()
    }

    /** The watch sends [packets] unasked, in one notification. */
    private fun push(vararg packets: ProtocolPacket) =
        peripheral.notify(notify, packets.map { PacketSerializerImpl.encode(it.also { p -> p.sequence = 0 }) }
            .reduce { a, b -> a + b })

    @Test
    fun batteryReplyReadIntoTheModel() {
        connect()
        // The model comes from the configs answer to cmd 2 key 1.
        assertEquals("PB-1", sdk.deviceAbility.deviceInfo.model)

        val battery = sdk.batteryAbility.requestBattery().timeout(5, TimeUnit.SECONDS).blockingGet()

        // Level 73 with charging 1 reads as WKBattery(true, 73).
        assertEquals(WKBattery(true, 73), battery)
        // Bind, read the configs, announce the app, then the battery request.
        assertEquals(listOf(3 to 1, 2 to 1, 2 to 24, 3 to 9), requests.map { it.cmd.toInt() to it.key.toInt() })
    }

    @Test
    fun aLargeFileResumedNearItsEndShowsProgressWithinAHundred() {
        connect()
        // The file is held + 100 bytes long, so the prefix the watch reports covers all but the
        // last 100 bytes.
        val bin = File(app.cacheDir, "ota.bin").apply { RandomAccessFile(this, "rw").use { it.setLength(held + 100L) } }

        val progress = sdk.otaAbility.ota(bin).timeout(20, TimeUnit.SECONDS).toList().blockingGet()

        // Resuming at 21,500,000 of 21,500,100 bytes is 99.9995 %, reported as 99; the send then
        // ends at 100, and no value above 100 appears.
        assertEquals(listOf(99, 100), progress)
    }

    @Test
    fun undecodableBatteryPushIsSkipped() {
        connect()
        // The filter drops WKBattery(true, 73), the value this watch answers on request. replay
        // with connect subscribes now and keeps each value for blockingFirst below.
        val seen = sdk.batteryAbility.observeBatteryChange().filter { it != WKBattery(true, 73) }.replay()
        seen.connect()

        // A one-byte payload that can't be parsed as _BatteryInfo; the kit must skip it and still
        // deliver the next push.
        push(ProtocolPacket(3, 9, byteArrayOf(0x08)))
        // Level 50 with no charging field reads as WKBattery(false, 50).
        push(ProtocolPacket(3, 9, _BatteryInfo.newBuilder().setLevel(50).build().toByteArray()))

        assertEquals(WKBattery(false, 50), seen.timeout(5, TimeUnit.SECONDS).blockingFirst())
    }

    @Test
    fun realtimeOperationOfAnotherMeasurementIsIgnored() {
        connect()
        // Replayed and connected at once, so values that arrive before blockingFirst subscribes
        // are kept.
        val values = sdk.heartRateAbility.measureRealtime(30).replay()
        values.connect()
        // The listener starts once the start request is answered; the pair is sent until it hears.
        val pushes = Observable.interval(100, TimeUnit.MILLISECONDS).subscribe {
            // Every 100 ms the same pair arrives in one notification: an operation of type 2 with
            // action 1, then a reading of 80.
            push(ProtocolPacket(5, 49, _RealtimeOperation.newBuilder().setType(2).setAction(1).build().toByteArray()),
                ProtocolPacket(5, 50, _RealtimeData.newBuilder().setValue(80).build().toByteArray()))
        }

        // The pushes are disposed in finally, so they stop even when no value arrives within 5 s.
        val first = try {
            values.timeout(5, TimeUnit.SECONDS).blockingFirst()
        } finally {
            pushes.dispose()
        }

        // The reading 80 still comes through, so the type-2 operation did not end the heart-rate
        // stream.
        assertEquals(80, first)
    }

    @Test
    fun screenLockWithoutPasswordIsSent() {
        connect()

        sdk.lockAbility.setScreenLock(WKScreenLock(false, "")).timeout(5, TimeUnit.SECONDS).blockingAwait()

        // The last request at cmd 2 key 0x56 is parsed as _LockObj; with the lock off and no
        // password, its password must be six zero bytes.
        val sent = _LockObj.parseFrom(requests.last { it.cmd == 2.toByte() && it.key == 0x56.toByte() }.data)
        assertArrayEquals(ByteArray(6), sent.password.toByteArray())
    }
}
