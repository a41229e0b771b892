/*
 * Serial-port counterpart of the BLE connection: operations go through an operation queue for the
 * device, and protocol operations are wrapped to run against a packet serializer. The serializer
 * talks to the device through SppWriter, which reads from and writes to this same connection
 * object. release terminates the queue and then the serializer with the same exception.
 */
package com.pritezo.wearkit.prototb.internal.connection

import com.polidea.rxandroidble3.exceptions.BleException
import com.pritezo.wearkit.base.connector.SppBaseConnection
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

internal class SppConnection(
    threadProvider: ExecutorProvider,
    receiveProtocolPacketSubject: PublishSubject<ProtocolPacket>,
    params: SppBaseConnection.Params
) : SppProtocolConnection(params) {

    private val operationQueue: OperationQueue
    private val serializer: PacketSerializer

    /**
     * Base-class properties such as deviceMacAddress are ready here because the superclass
     * constructor runs first. SppWriter receives this connection while its constructor is still
     * running.
     */
    init {
        operationQueue = OperationQueue.newInstance(
            deviceMacAddress,
            threadProvider.ioExecutor,
            threadProvider.mainScheduler
        )
        serializer = PacketSerializerImpl(
            deviceMacAddress,
            SppWriter(this),
            threadProvider.computeExecutor,
            threadProvider.ioScheduler,
            receiveProtocolPacketSubject
        )
    }

    /**
     * Protocol operations are bound to this connection's serializer before queueing, and all other
     * operations are queued unchanged.
     */
    override fun <T> execute(operation: Operation<T>): Observable<T> {
        return if (operation is ProtocolOperation) {
            operationQueue.queue(ProtocolBoundOperation(serializer, operation))
        } else {
            operationQueue.queue(operation)
        }
    }

    /**
     * The same disconnect exception ends queued work first, then the serializer.
     */
    override fun release(disconnectedException: BleException) {
        operationQueue.terminate(disconnectedException)
        serializer.release(disconnectedException)
    }

    /**
     * Unlike the BLE writer there is no batching: every write passes the whole array to writeData
     * in one call.
     */
    class SppWriter(val connection: SppBaseConnection) : ProtocolWriter {

        /**
         * share makes all observers use one underlying read subscription, opened for the first
         * subscriber and disposed after the last one leaves. Logging sits before share, so each
         * chunk is logged once no matter how many observers there are.
         */
        private val notifyObservable: Observable<ByteArray> =
            SppBaseConnection.createReadObservable(connection, 1280)
                .doOnNext { bytes ->
                    if (ConnectionStateHolder.debug) {
                        Timber.tag(TAG).i("Receive Data:%s", BytesUtil.bytes2HexStr(bytes))
                    }
                }
                .share()

        override fun observe() = notifyObservable

        override fun writeAsync(bytes: ByteArray): Completable {
            if (ConnectionStateHolder.debug) {
                Timber.tag(TAG).i("Send Data:%s", BytesUtil.bytes2HexStr(bytes))
            }
            return writeCompletable(bytes)
        }

        override fun write(bytes: ByteArray) {
            if (ConnectionStateHolder.debug) {
                Timber.tag(TAG).i("Send Data:%s", BytesUtil.bytes2HexStr(bytes))
            }
            // Blocks the calling thread until writeData returns, and an exception thrown by
            // writeData is rethrown here.
            writeCompletable(bytes).blockingAwait()
        }

        /**
         * fromAction delays writeData until subscription and turns an exception it throws into the
         * Completable's error.
         */
        fun writeCompletable(bytes: ByteArray): Completable {
            return Completable.fromAction {
                connection.writeData(bytes)
            }
        }
    }

    companion object {
        const val TAG = "PbConnection"
    }
}
