package com.pritezo.aibuds.warehouse

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.polidea.rxandroidble3.RxBlePeripheral
import com.pritezo.wearkit.base.utils.BytesUtil
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.Executors

/**
 * The watch's file receiver (its own OTA service) played over the BLE stand-in: it takes the
 * commands the phone writes (a 12-byte header of command, 3 reserved bytes, offset, CRC and length,
 * little endian, then the body), keeps the file's header and blocks and acknowledges each command
 * with the command + 0x80 and a status, the start with what it holds of the file and the packet
 * and block sizes it takes. A block at [refuseAt] is refused with [refusal].
 */
class PlayedOtaReceiver(peripheral: RxBlePeripheral, private val refuseAt: Int = -1, private val refusal: Int = 0) {

    /** The file as received: its 1024-byte header, then its blocks. */
    val file = ByteArrayOutputStream()

    /** The file type the start command named. */
    @Volatile var fileType = -1

    @Volatile var ended = false

    private val pending = ByteArrayOutputStream()
    private val replies = Executors.newSingleThreadExecutor()

    init {
        peripheral.addService(BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
            addCharacteristic(BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0))
        })
        peripheral.writes().filter { it.characteristic == WRITE }.subscribe { write ->
            synchronized(pending) {
                pending.write(write.value)
                val bytes = pending.toByteArray()
                if (bytes.size >= 12 && bytes.size >= 12 + BytesUtil.bytes2Int(bytes, 10, 2, false)) {
                    pending.reset()
                    val reply = handle(bytes)
                    // Answered from the watch's own thread, as a notification comes.
                    replies.execute { Thread.sleep(2); peripheral.notify(NOTIFY, reply) }
                }
            }
        }
    }

    private fun handle(command: ByteArray): ByteArray {
        val cmd = command[0].toInt() and 0xFF
        val offset = BytesUtil.bytes2Int(command, 4, 4, false)
        val body = command.copyOfRange(12, command.size)
        val answer = when (cmd) {
            1 -> {
                fileType = command[1].toInt()
                // Nothing of the file kept yet; packets of 180 bytes, blocks of 2048.
                BytesUtil.int2Bytes(0, false) + byteArrayOf(0, 0) + BytesUtil.int2Bytes(0, false) +
                    byteArrayOf(180.toByte(), 0) + byteArrayOf(0, 8)
            }
            2, 3 -> {
                if (offset == refuseAt) byteArrayOf(refusal.toByte()) else byteArrayOf(0).also { file.write(body) }
            }
            else -> byteArrayOf(0).also { ended = true }
        }
        val header = byteArrayOf((cmd + 0x80).toByte(), 0, 0, 0) + BytesUtil.int2Bytes(offset, false) +
            byteArrayOf(0, 0, answer.size.toByte(), 0)
        return header + answer
    }

    fun release() = replies.shutdownNow()

    companion object {
        /** The watch has the phone's file receiver (feature 534). */
        const val FEATURE = 534

        val SERVICE: UUID = UUID.fromString("00009966-3c17-d293-8e48-14fe2e4da212")
        val WRITE: UUID = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb")
        val NOTIFY: UUID = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb")
    }
}
