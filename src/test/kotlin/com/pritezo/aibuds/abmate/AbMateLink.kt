package com.pritezo.aibuds.abmate

import android.bluetooth.BluetoothManager
import android.content.Context
import com.galvozo.devicemanager.DeviceCommManager
import com.pritezo.aibuds.Dart
import com.pritezo.aibuds.MyApplication
import com.pritezo.aibuds.earphone.EarphoneDevice
import com.pritezo.wearkit.base.connector.ConnectorState
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * Plays an AbMate earphone or glasses on the phone's Bluetooth Classic link (Robolectric's RFCOMM
 * socket): it answers what the kit asks while connecting (packet size, coprocessor, the device's
 * information, given as information entries) until the link counts as connected, then plays on
 * through [EarphoneDevice]. The
 * socket is read and written only from the test's thread, which Java's pipes need alive.
 */
class AbMateLink(private val dart: Dart) {
    /** The information request that the kit sent once connected, as the frames' payload. */
    var infoRequest: ByteArray? = null
        private set

    /** Connects with the advertisement's bytes, as Flutter does after a scan. */
    fun connect(
        advertisement: ByteArray,
        deviceType: String,
        coprocessor: Int = 0,
        vararg info: Pair<Int, ByteArray>,
    ): EarphoneDevice {
        val app = dart.activity.application
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        dart.call("connectEarphone", mapOf("manufacturerSpecificData" to advertisement, "deviceType" to deviceType))
        val connected = dart.await(10_000) {
            if (MyApplication.wearKit.connector.device != null) {
                pending += drain()
                while (pending.size >= 4 && pending.size >= 4 + (pending[2].toInt() and 0xFF) + ((pending[3].toInt() and 0xFF) shl 8)) {
                    val end = 4 + (pending[2].toInt() and 0xFF) + ((pending[3].toInt() and 0xFF) shl 8)
                    val command = pending[1]
                    val payload = pending.copyOfRange(4, end)
                    pending = pending.copyOfRange(end, pending.size)
                    val answer = when {
                        command == 0x10.toByte() && payload.contentEquals(byteArrayOf(0x24)) -> byteArrayOf(0x24, 2, 244.toByte(), 0)
                        command == 0x10.toByte() -> {
                            infoRequest = payload
                            null
                        }
                        command == 0xE0.toByte() -> byteArrayOf(coprocessor.toByte())
                        else -> null
                    }
                    answer?.let { write(DeviceCommManager.frame(DeviceCommManager.TYPE_RESPONSE, 0, command, it)) }
                }
            }
            MyApplication.wearKit.connector.connectorState == ConnectorState.CONNECTED && infoRequest != null
        }
        assertTrue("connected", connected)
        pending = ByteArray(0)
        // The device's information, handed on at once rather than after the link's reading thread.
        return EarphoneDevice(MyApplication.abMateManager!!.repository).apply { if (info.isNotEmpty()) info(*info) }
    }

    private var pending = ByteArray(0)

    private val socket get() = shadowOf(MyApplication.wearKit.connector.device!!.createRfcommSocketToServiceRecord(SPP))

    /** What the phone wrote to the link and was not read yet. */
    fun drain(): ByteArray {
        val sink = socket.outputStreamSink
        var bytes = ByteArray(0)
        while (sink.available() > 0) bytes += ByteArray(sink.available()).let { it.copyOf(sink.read(it)) }
        return bytes
    }

    /** The next [count] bytes that the phone writes to the link. */
    fun read(count: Int): ByteArray {
        assertTrue("$count bytes written", dart.await { pending += drain(); pending.size >= count })
        return pending.copyOf(count).also { pending = pending.copyOfRange(count, pending.size) }
    }

    /** Bytes that the device sends on the link. */
    fun write(bytes: ByteArray) {
        socket.inputStreamFeeder.write(bytes)
        socket.inputStreamFeeder.flush()
    }

    companion object {
        private val SPP = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")

        /** An advertisement as the devices send it: a byte, a 2-byte field, the MAC with each byte XOR 0xAD. */
        fun advertisement(mac: String, vararg rest: Byte): ByteArray =
            byteArrayOf(0x01, 0x42, 0x00) + mac.split(':').map { (it.toInt(16) xor 0xAD).toByte() } + rest
    }
}
