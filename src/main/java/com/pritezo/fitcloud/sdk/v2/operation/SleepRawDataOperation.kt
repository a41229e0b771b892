/*
 * Requests raw sleep data with a 5/80 packet and gathers the device's 5/81 to 5/87 replies in
 * strict key order. The listener is subscribed before the request is sent, and a send failure goes
 * to the same collector. Each reply's key data is kept as one chunk; the 5/87 reply triggers
 * parsing of all chunks through SyncDataParser with a one-byte item decoder, and the resulting
 * list is emitted before completion. A reply out of order ends the operation with
 * FcSyncTerminateException, and 15 seconds without a matching reply ends it by timeout.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.exception.FcSyncTerminateException
import com.pritezo.fitcloud.sdk.internal.adapter.FcProtocolOperation
import com.pritezo.fitcloud.sdk.internal.adapter.FcQueueBaseEmitterWrapper
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.protocol.serialization.FcProtocolQueue
import com.pritezo.fitcloud.sdk.internal.semaphore.FcReleaseSemaphore
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.data.FcSyncData
import com.pritezo.fitcloud.sdk.v2.model.production.FcSleepRawItem
import com.pritezo.fitcloud.sdk.v2.protocol.data.SyncDataParser
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.DataDecoder
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.exceptions.Exceptions
import java.util.concurrent.TimeUnit

internal class SleepRawDataOperation : FcProtocolOperation<List<FcSleepRawItem>>() {

    override fun protectedRun(
        emitter: ObservableEmitter<List<FcSleepRawItem>>,
        releaseSemaphore: FcReleaseSemaphore,
        fcProtocolQueue: FcProtocolQueue
    ) {

        val collector = SleepRawCollector(emitter, releaseSemaphore)
        // Subscribing before sending means a prompt first reply is already being listened for when
        // it arrives.
        fcProtocolQueue.receiveProtocolPacket()
            .filter(SleepRawPacketFilter.instance)
            .timeout(15, TimeUnit.SECONDS)
            .subscribe(collector)

        try {
            val request = FcProtocolPacket(
                cmdId = 5,
                keyId = 80
            )
            fcProtocolQueue.sendProtocolPacket(request, releaseSemaphore)
        } catch (e: Exception) {
            collector.onError(e)
        }
    }

    private inner class SleepRawCollector(
        emitter: ObservableEmitter<List<FcSleepRawItem>>,
        releaseSemaphore: FcReleaseSemaphore
    ) : FcQueueBaseEmitterWrapper<FcProtocolPacket, List<FcSleepRawItem>>(emitter, releaseSemaphore) {

        /**
         * 0 means no reply has been accepted yet, so only key 81 can start the sequence.
         */
        private var lastKeyId: Byte = 0
        /**
         * Sized for the seven keys 81 to 87 that SleepRawPacketFilter lets through.
         */
        private val chunks = ArrayList<ByteArray>(7)

        override fun onNext(packet: FcProtocolPacket) {
            try {
                handlePacket(packet)
            } catch (e: Exception) {
                Exceptions.throwIfFatal(e)
                onError(e)
            }
        }

        @Throws(Exception::class)
        private fun handlePacket(packet: FcProtocolPacket) {
            val keyId = packet.keyId

            // Byte subtraction yields an Int, so keys must rise by exactly one: 81, 82, 83 passes,
            // while 81 then 83 (difference 2) or a repeated 81 (difference 0) fails the whole
            // operation.
            if (!(lastKeyId == 0.toByte() && keyId == 81.toByte() || keyId - lastKeyId == 1)) {
                onError(
                    FcSyncTerminateException(
                        2
                    )
                )
                return
            }

            val keyData = packet.keyData
            // A reply without key data still advances the expected key but adds no chunk.
            if (keyData != null) {
                chunks.add(keyData)
            }
            lastKeyId = keyId

            // Key 87 closes the sequence; only then are the gathered chunks parsed.
            if (keyId == 87.toByte()) {
                val sleepRawData = FcSyncData(
                    2,
                    chunks,
                    FcDeviceInfo(null),
                    null
                )
                val sleepRawItems = SyncDataParser.parse(
                    sleepRawData,
                    // One state byte at each interval of the block.
                    object : DataDecoder<FcSleepRawItem>() {
                        override fun getPacketSize() = 1

                        override fun decode(time: Long, itemPacket: ByteArray) {
                            items.add(FcSleepRawItem(time, itemPacket[0].toInt() and 0xFF))
                        }
                    }
                )
                // When the parser returns null, no list is emitted, but the operation still
                // completes.
                if (sleepRawItems != null) {
                    emitter.onNext(sleepRawItems)
                }
                onComplete()
            }
        }
    }
}
