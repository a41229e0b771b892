package com.pritezo.fitcloud.sdk

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.polidea.rxandroidble3.RxBlePeripheral
import com.pritezo.fitcloud.sdk.internal.protocol.FcPacketFrame
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import io.reactivex.rxjava3.disposables.Disposable
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * A FitCloud watch played by a test over the BLE stand-in: it puts the phone's writes together
 * into frames, acknowledges each data frame and answers the commands it was given answers for, in
 * notifications of at most [notifySize] bytes. Its audio (Opus) service takes the phone's writes
 * into [opusWrites] and sends what [notifyOpus] is given.
 */
internal class PlayedWatch(val address: String, private val notifySize: Int = 20) {

    val peripheral: RxBlePeripheral = RxBlePeripheral(address, "FC-W1").addService(
        BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
            addCharacteristic(BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0))
        }).addService(
        BluetoothGattService(OPUS_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(BluetoothGattCharacteristic(OPUS_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
            addCharacteristic(BluetoothGattCharacteristic(OPUS_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0))
        })

    /** Every write the phone made on the audio service, as it made it. */
    val opusWrites = LinkedBlockingQueue<ByteArray>()

    /** Every write the phone made, as it made it. */
    val writes: MutableList<ByteArray> = Collections.synchronizedList(ArrayList())

    /** The commands the phone sent, in order. */
    val received = LinkedBlockingQueue<FcProtocolPacket>()

    private val answers = ConcurrentHashMap<Int, (FcProtocolPacket) -> List<FcProtocolPacket>>()
    private val assembler = FcPacketFrame.Assembler()
    private val sequence = AtomicInteger(0x100)
    private val subscription: Disposable
    private val opusSubscription = peripheral.writes().filter { it.characteristic == OPUS_WRITE }.subscribe { opusWrites.add(it.value) }

    init {
        subscription = peripheral.writes().filter { it.characteristic == WRITE }.subscribe { write ->
            writes.add(write.value)
            val frames = synchronized(assembler) { assembler.feed(write.value) }
            for (frame in frames) {
                if (frame.isAck) continue
                notifyInPieces(FcPacketFrame.ack(false, frame.sequence))
                val packet = FcPacketFrame.decode(frame.payload)
                received.add(packet)
                answers[key(packet.cmdId, packet.keyId)]?.invoke(packet)?.forEach(::send)
            }
        }
        RxBlePeripheral.register(peripheral)
    }

    fun answer(cmdId: Int, keyId: Int, reply: (FcProtocolPacket) -> List<FcProtocolPacket>) {
        answers[key(cmdId.toByte(), keyId.toByte())] = reply
    }

    fun send(packet: FcProtocolPacket) = notifyInPieces(FcPacketFrame.encode(packet, sequence.getAndIncrement()))

    /** Sends [bytes] on the audio service's notify characteristic, in notifications of at most [notifySize] bytes. */
    fun notifyOpus(bytes: ByteArray) = notifyInPieces(bytes, OPUS_NOTIFY)

    /** One frame at a time, as a watch sends: the test's messages and the answers to the phone's writes never interleave. */
    @Synchronized
    private fun notifyInPieces(frame: ByteArray, characteristic: UUID = NOTIFY) {
        frame.toList().chunked(notifySize).forEach { peripheral.notify(characteristic, it.toByteArray()) }
    }

    /** The next command of [cmdId]/[keyId] the phone sends, waiting up to 5 s. */
    fun next(cmdId: Int, keyId: Int): FcProtocolPacket {
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            val left = deadline - System.currentTimeMillis()
            val packet = received.poll(left.coerceAtLeast(0), TimeUnit.MILLISECONDS)
                ?: throw AssertionError("no command $cmdId/$keyId")
            if (packet.cmdId == cmdId.toByte() && packet.keyId == keyId.toByte()) return packet
        }
    }

    fun release() {
        subscription.dispose()
        opusSubscription.dispose()
        RxBlePeripheral.unregister(address)
    }

    private fun key(cmdId: Byte, keyId: Byte) = ((cmdId.toInt() and 0xFF) shl 8) or (keyId.toInt() and 0xFF)

    companion object {
        val SERVICE: UUID = UUID.fromString("000001ff-3c17-d293-8e48-14fe2e4da212")
        val WRITE: UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb")
        val NOTIFY: UUID = UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb")
        val OPUS_SERVICE: UUID = UUID.fromString("0000aa55-3c17-d293-8e48-14fe2e4da212")
        val OPUS_WRITE: UUID = UUID.fromString("0000ab02-0000-1000-8000-00805f9b34fb")
        val OPUS_NOTIFY: UUID = UUID.fromString("0000aa02-0000-1000-8000-00805f9b34fb")
    }
}
