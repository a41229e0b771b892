/*
 * Ties a BLE connection to an operation queue for its device and to a packet serializer. The
 * serializer talks to the device through one write characteristic and its notification stream.
 * Every operation goes through the same queue: protocol operations are first wrapped so they run
 * against the serializer, and other operations run as given. The serializer reads incoming bytes
 * through BleWriter.observe, sends bytes through BleWriter's write methods, and is handed
 * receiveProtocolPacketSubject. release shuts down the queue and then the serializer with the same
 * disconnect exception.
 */
package com.pritezo.wearkit.prototb.internal.connection

import android.bluetooth.BluetoothGattCharacteristic
import com.polidea.rxandroidble3.RxBleConnection
import com.polidea.rxandroidble3.exceptions.BleException
import com.pritezo.wearkit.base.connector.BleBaseConnection
import com.pritezo.wearkit.base.operation.Operation
import com.pritezo.wearkit.base.operation.queue.OperationQueue
import com.pritezo.wearkit.base.utils.BytesUtil
import com.pritezo.wearkit.prototb.internal.ExecutorProvider
import com.pritezo.wearkit.prototb.internal.operation.ProtocolBoundOperation
import com.pritezo.wearkit.prototb.internal.operation.ProtocolOperation
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.packet.serialization.PacketSerializer
import com.pritezo.wearkit.prototb.internal.packet.serialization.PacketSerializerImpl
import com.pritezo.wearkit.prototb.internal.packet.serialization.ProtocolWriter
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import timber.log.Timber

internal class PbConnection(
    threadProvider: ExecutorProvider,
    receiveProtocolPacketSubject: PublishSubject<ProtocolPacket>,
    params: BleBaseConnection.Params
) : BleProtocolConnection(params) {

    private val operationQueue: OperationQueue
    private val serializer: PacketSerializer

    /**
     * deviceMacAddress, rxBleConnection, mtuMaxBatchSize, writeCharacteristic and notifyObservable
     * come from BleProtocolConnection. Its constructor has already run when this block executes.
     */
    init {
        operationQueue = OperationQueue.newInstance(
            deviceMacAddress,
            threadProvider.ioExecutor,
            threadProvider.mainScheduler
        )
        serializer = PacketSerializerImpl(
            deviceMacAddress,
            BleWriter(
                rxBleConnection = rxBleConnection,
                maxBatchSize = mtuMaxBatchSize,
                protocolWriteCharacteristic = writeCharacteristic,
                protocolNotifyObservable = notifyObservable
            ),
            threadProvider.computeExecutor,
            threadProvider.ioScheduler,
            receiveProtocolPacketSubject
        )
    }

    /**
     * Both branches use the same queue, and the wrapper binds a protocol operation to this
     * connection's serializer.
     */
    override fun <T> execute(operation: Operation<T>): Observable<T> {
        return if (operation is ProtocolOperation) {
            operationQueue.queue(ProtocolBoundOperation(serializer, operation))
        } else {
            operationQueue.queue(operation)
        }
    }

    /**
     * Queued work is terminated with the disconnect exception before the serializer is released
     * with it.
     */
    override fun release(disconnectedException: BleException) {
        operationQueue.terminate(disconnectedException)
        serializer.release(disconnectedException)
    }

    /**
     * ProtocolWriter over one GATT characteristic: writes go to protocolWriteCharacteristic and
     * incoming data comes from protocolNotifyObservable.
     */
    class BleWriter(
        private val rxBleConnection: RxBleConnection,
        private val maxBatchSize: Int,
        private val protocolWriteCharacteristic: BluetoothGattCharacteristic,
        private val protocolNotifyObservable: Observable<ByteArray>,
    ) : ProtocolWriter {

        /**
         * Each call to observe adds its own logging step, so each subscriber logs every chunk it
         * receives.
         */
        override fun observe(): Observable<ByteArray> = protocolNotifyObservable.doOnNext { bytes ->
            if (ConnectionStateHolder.debug) {
                Timber.tag(TAG).i("Receive Data:%s", BytesUtil.bytes2HexStr(bytes))
            }
        }

        override fun writeAsync(bytes: ByteArray): Completable {
            // The hex conversion runs only when the debug flag is set, so normal traffic pays no
            // formatting cost.
            if (ConnectionStateHolder.debug) {
                Timber.tag(TAG).i("Send Data:%s", BytesUtil.bytes2HexStr(bytes))
            }
            // Payloads up to maxBatchSize go as a single characteristic write, and larger ones use
            // a long write split into batches of maxBatchSize. For example, 50 bytes with a batch
            // size of 20 go out as 20, 20 and 10.
            return if (bytes.size <= maxBatchSize) {
                // The returned Completable is cold, so nothing is written until the caller
                // subscribes.
                rxBleConnection.writeCharacteristic(protocolWriteCharacteristic, bytes).ignoreElement()
            } else {
                rxBleConnection.createNewLongWriteBuilder().run {
                    setBytes(bytes)
                    setCharacteristic(protocolWriteCharacteristic)
                    setMaxBatchSize(maxBatchSize)
                    build().ignoreElements()
                }
            }
        }

        /**
         * Blocking variant of writeAsync with the same size rule. The calling thread waits until
         * the write completes, and a write failure is rethrown by the blocking call.
         */
        override fun write(bytes: ByteArray) {
            if (ConnectionStateHolder.debug) {
                Timber.tag(TAG).i("Send Data:%s", BytesUtil.bytes2HexStr(bytes))
            }
            if (bytes.size <= maxBatchSize) {
                rxBleConnection.writeCharacteristic(protocolWriteCharacteristic, bytes).blockingGet()
            } else {
                rxBleConnection.createNewLongWriteBuilder().run {
                    setBytes(bytes)
                    setCharacteristic(protocolWriteCharacteristic)
                    setMaxBatchSize(maxBatchSize)
                    build().ignoreElements().blockingAwait()
                }
            }
        }
    }

    companion object {
        const val TAG = "PbConnection"
    }
}
