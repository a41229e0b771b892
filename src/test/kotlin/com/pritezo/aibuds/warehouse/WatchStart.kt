package com.pritezo.aibuds.warehouse

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import com.pritezo.aibuds.Dart
import com.pritezo.aibuds.MyApplication
import com.pritezo.fitcloud.sdk.PlayedWatch
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.wearkit.base.utils.BytesUtil
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicInteger

/**
 * The program started as Android starts it and a FitCloud watch played over the BLE stand-in,
 * connected as Flutter connects it (connectDevice on the native channel, the state on /event).
 */
abstract class WatchStart {

    protected lateinit var dart: Dart
    internal lateinit var watch: PlayedWatch
    protected lateinit var state: MutableList<Any?>

    @Before
    fun startTheProgram() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        dart = Dart.start()
        watch = PlayedWatch(String.format("C0:11:22:33:%02X:%02X", 0x40, addresses.incrementAndGet() and 0xFF))
        watch.answer(3, 0x03) { listOf(FcProtocolPacket(3, 0x04, byteArrayOf(0))) }
        watch.answer(3, 0x01) { listOf(FcProtocolPacket(3, 0x02, byteArrayOf(0))) }
        // The kit reads the activity goal on connecting: 8000 steps, 5000 m, 300000 cal.
        watch.answer(2, 0x99) { listOf(FcProtocolPacket(2, 0x9A.toByte(), int4(8000) + int4(5000) + int4(300000))) }
        watch.answer(3, 0x15) { listOf(FcProtocolPacket(3, 0x16, byteArrayOf(0))) }
        state = dart.listen("event")
        // The channel subscribes on an io thread: its first state shows that it follows the connector.
        assertTrue(dart.await { state.isNotEmpty() })
    }

    @After
    fun stopTheProgram() {
        watch.release()
        MyApplication.wearKit.release()
    }

    /** The watch's information (2/0x31, item 0x11) with [features] on; [edit] may set other bytes. */
    protected fun deviceInfo(vararg features: Int, edit: (ByteArray) -> Unit = {}): ByteArray =
        FcDeviceInfo.deviceInfoWithFeatures(features).__getBytes()!!.also(edit)

    /** The watch's settings (config item 0x12): records of an id and a 2-byte value. */
    protected fun settings(vararg records: Pair<Int, Int>): ByteArray {
        val bytes = records.flatMap { (id, value) -> listOf(id.toByte(), (value shr 8).toByte(), value.toByte()) }.toByteArray()
        return byteArrayOf(0x12, bytes.size.toByte()) + bytes
    }

    /** Binds the watch through connectDevice and waits for CONNECTED on /event; [items] follow the information. */
    protected fun connect(info: ByteArray = deviceInfo(), items: ByteArray = byteArrayOf()) {
        watch.answer(2, 0x30) { listOf(FcProtocolPacket(2, 0x31, byteArrayOf(0x11, info.size.toByte()) + info + items)) }
        dart.call("connectDevice", connectArguments())
        assertTrue("connected: $state", dart.await(10000) { "CONNECTED" in state })
    }

    protected fun connectArguments() = mapOf(
        "deviceType" to 0, "authType" to 0, "authCode" to null, "mac" to watch.address, "userId" to "user-7",
        "sex" to true, "weight" to 61.5, "height" to 172.0, "age" to 33,
    )

    /** Sends a message of the watch, as a notification the phone did not ask for. */
    protected fun watchSays(cmdId: Int, keyId: Int, data: ByteArray? = null) =
        watch.send(FcProtocolPacket(cmdId.toByte(), keyId.toByte(), data))

    protected fun int4(value: Int) = BytesUtil.int2Bytes(value, true)

    private companion object {
        val addresses = AtomicInteger()
    }
}
