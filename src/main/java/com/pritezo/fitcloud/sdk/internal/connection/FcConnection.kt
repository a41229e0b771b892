/*
 * Ties one watch link to its packet layer and to an operation queue fed by a single thread.
 * Callers hand in FcOperation values. Each one is wrapped so the generic queue can order it and
 * run it against this link's protocol queue. On disconnect, release shuts both queues down.
 */
package com.pritezo.fitcloud.sdk.internal.connection

import com.polidea.rxandroidble3.exceptions.BleException
import com.pritezo.fitcloud.sdk.internal.SdkSession
import com.pritezo.fitcloud.sdk.internal.operation.FcOperation
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.protocol.serialization.FcProtocolQueue
import com.pritezo.fitcloud.sdk.internal.semaphore.FcReleaseSemaphore
import com.pritezo.wearkit.base.connector.BleBaseConnection
import com.pritezo.wearkit.base.operation.Operation
import com.pritezo.wearkit.base.operation.Priority
import com.pritezo.wearkit.base.operation.internal.Semaphore
import com.pritezo.wearkit.base.operation.queue.OperationQueue
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.Subject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * One open link to a watch: its protocol queue and the queue that runs its operations one at a
 * time, by priority.
 */
class FcConnection(
    params: BleBaseConnection.Params,
    session: SdkSession,
    packetSize: Int,
    receivePacketSubject: Subject<FcProtocolPacket>,
) : BleBaseConnection(params) {

    /**
     * Writes use the smaller of the link's MTU batch size and the configured packet size; for
     * example, 244 and 180 give 180.
     */
    val protocolQueue = FcProtocolQueue(
        params.deviceMacAddress,
        params.rxBleConnection,
        params.writeCharacteristic,
        minOf(params.mtuMaxBatchSize, packetSize),
        params.notifyObservable,
        receivePacketSubject,
    )

    private val executor: ExecutorService = Executors.newSingleThreadExecutor(session.threadFactory("Fc#Operation"))
    private val operationQueue = OperationQueue.newInstance("Fc#OperationQueue", executor, session.getIoScheduler())

    /**
     * Volatile because it may be set and read from different threads; this class only stores it.
     */
    @Volatile
    private var otaIng = false

    /** Queues [operation]; it runs when subscribed. */
    fun <T> operation(operation: FcOperation<T>): Observable<T> {
        return operationQueue.queue(QueuedOperation(operation, protocolQueue))
    }

    fun isOtaIng(): Boolean = otaIng

    fun setOtaIng(isOtaIng: Boolean) {
        otaIng = isOtaIng
    }

    /**
     * Pending operations fail with the disconnect exception first, then the packet layer is
     * closed, then the operation thread is interrupted and stopped.
     */
    override fun release(disconnectedException: BleException) {
        operationQueue.terminate(disconnectedException)
        protocolQueue.release(disconnectedException)
        executor.shutdownNow()
    }

    private class QueuedOperation<T>(
        private val operation: FcOperation<T>,
        private val queue: FcProtocolQueue,
    ) : Operation<T> {

        /**
         * Adapts the queue's semaphore so the operation can release it through FcReleaseSemaphore.
         */
        override fun run(semaphore: Semaphore): Observable<T> = operation.run(FcReleaseSemaphore(semaphore), queue)

        override fun definedPriority(): Priority = operation.priority().priority

        /**
         * Compares other to this, which reverses the natural order: with a value of 3 for this and
         * 1 for other, the result is negative, so the larger priority value sorts first.
         */
        override fun compareTo(other: Operation<*>): Int {
            return other.definedPriority().value.compareTo(definedPriority().value)
        }

        override fun toString(): String = operation.toString()
    }
}
