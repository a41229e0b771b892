package com.pritezo.fitcloud.sdk.internal.protocol.serialization

import android.bluetooth.BluetoothGattCharacteristic
import com.polidea.rxandroidble3.RxBleConnection
import com.polidea.rxandroidble3.exceptions.BleException
import com.pritezo.fitcloud.sdk.internal.protocol.FcPacketFrame
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.semaphore.FcReleaseSemaphore
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import timber.log.Timber
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * The send and receive side of one connection. A packet is framed ([FcPacketFrame]) and written
 * in pieces of at most [writeSize] bytes; the notifications are put together into frames, each
 * data frame is acknowledged and its packet handed to [receiveProtocolPacket] and to the
 * connector's [packetSubject]. In raw mode the notifications are handed as they come to
 * [receiveProtocolRaw] instead, and the operation that asked for it acknowledges by itself.
 */
class FcProtocolQueue(
    val deviceMacAddress: String,
    private val rxBleConnection: RxBleConnection,
    private val writeCharacteristic: BluetoothGattCharacteristic,
    private val writeSize: Int,
    notifyObservable: Observable<ByteArray>,
    private val packetSubject: Subject<FcProtocolPacket>,
) {

    private val sequence = AtomicInteger(0)
    private val assembler = FcPacketFrame.Assembler()
    private val packets: Subject<FcProtocolPacket> = PublishSubject.create<FcProtocolPacket>().toSerialized()
    private val raws: Subject<ByteArray> = PublishSubject.create<ByteArray>().toSerialized()

    @Volatile
    private var rawMode = false

    private val notifyDisposable: Disposable = notifyObservable.subscribe(::onNotify) {
        Timber.tag(TAG).w(it, "notification stream ended")
    }

    private fun onNotify(bytes: ByteArray) {
        if (rawMode) {
            raws.onNext(bytes)
            return
        }
        val frames = synchronized(assembler) { assembler.feed(bytes) }
        for (frame in frames) {
            if (frame.isAck) continue
            val packet = try {
                FcPacketFrame.decode(frame.payload)
            } catch (e: Exception) {
                Timber.tag(TAG).w(e)
                sendAckPacketAsync(true, frame.sequence).onErrorComplete().subscribe()
                continue
            }
            sendAckPacketAsync(false, frame.sequence).onErrorComplete().subscribe()
            dispatch(packet)
        }
    }

    private fun dispatch(packet: FcProtocolPacket) {
        Timber.tag(TAG).d("receive %s", packet)
        packets.onNext(packet)
        packetSubject.onNext(packet)
    }

    /**
     * Writes [packet] and returns when the last piece is written; a failed write throws. The
     * semaphore is that of the operation that sends.
     */
    fun sendProtocolPacket(packet: FcProtocolPacket, semaphore: FcReleaseSemaphore) {
        val frame = FcPacketFrame.encode(packet, sequence.getAndIncrement() and 0xFFFF)
        Timber.tag(TAG).d("send %s released:%b", packet, semaphore.isReleased)
        writeFrame(frame)
    }

    /** One frame at a time: an acknowledgement's pieces never fall between a packet's. */
    @Synchronized
    private fun writeFrame(frame: ByteArray) {
        var offset = 0
        while (offset < frame.size) {
            val end = minOf(frame.size, offset + writeSize)
            rxBleConnection.writeCharacteristic(writeCharacteristic, frame.copyOfRange(offset, end))
                .timeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .blockingGet()
            offset = end
        }
    }

    /** Acknowledges the frame numbered [index]; [error] marks it rejected. */
    fun sendAckPacketAsync(error: Boolean, index: Int): Completable {
        return Completable.fromAction { writeFrame(FcPacketFrame.ack(error, index)) }
            .subscribeOn(Schedulers.io())
    }

    /** The packets received from now on. */
    fun receiveProtocolPacket(): Observable<FcProtocolPacket> = packets

    /** The notifications received in raw mode from now on. */
    fun receiveProtocolRaw(): Observable<ByteArray> = raws

    fun setReceiveRawData(raw: Boolean) {
        if (rawMode != raw) {
            rawMode = raw
            synchronized(assembler) { assembler.reset() }
        }
    }

    /** Hands [packet] to the receivers after [delayMs], as if the device had sent it. */
    fun mockReceive(packet: FcProtocolPacket, delayMs: Long) {
        Completable.timer(delayMs, TimeUnit.MILLISECONDS).subscribe { dispatch(packet) }
    }

    fun release(exception: BleException) {
        notifyDisposable.dispose()
        packets.onError(exception)
        raws.onError(exception)
    }

    private companion object {
        const val TAG = "Fc#ProtocolQueue"
        const val WRITE_TIMEOUT_SECONDS = 10L
    }
}
