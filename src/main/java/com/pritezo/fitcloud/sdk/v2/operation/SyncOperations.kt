package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.exception.FcSyncTerminateException
import com.pritezo.fitcloud.sdk.internal.adapter.FcProtocolOperation
import com.pritezo.fitcloud.sdk.internal.adapter.FcQueueBaseEmitterWrapper
import com.pritezo.fitcloud.sdk.internal.operation.FcPriority
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.protocol.serialization.FcProtocolQueue
import com.pritezo.fitcloud.sdk.internal.semaphore.FcReleaseSemaphore
import com.pritezo.fitcloud.sdk.v2.features.SyncDataFeature
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.data.FcHealthDataResult
import com.pritezo.fitcloud.sdk.v2.protocol.ProtocolPacketCodec
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.exceptions.Exceptions
import java.util.concurrent.TimeUnit

/**
 * Reads the synced data of one [type] (5/0x10 with the type). The device answers with blocks
 * (5/0x11: the type and the block) and ends with 5/0x12 (the type and a result, 0 for done). The
 * blocks are emitted together at the end; the size of each is reported to [listener] on arrival.
 */
internal open class SyncTypeOperation(
    private val type: Int,
    private val listener: SyncDataFeature.SyncSizeListener?,
    priority: FcPriority,
) : FcProtocolOperation<List<ByteArray>>(priority) {

    override fun protectedRun(emitter: ObservableEmitter<List<ByteArray>>, semaphore: FcReleaseSemaphore, queue: FcProtocolQueue) {
        val collector = Collector(emitter, semaphore)
        queue.receiveProtocolPacket()
            .filter { it.cmdId == GROUP && (it.keyId == KEY_DATA || it.keyId == KEY_END) }
            .timeout(15, TimeUnit.SECONDS)
            .subscribe(collector)
        try {
            queue.sendProtocolPacket(FcProtocolPacket(GROUP, KEY_REQUEST, byteArrayOf(type.toByte())), semaphore)
        } catch (e: Exception) {
            collector.onError(e)
        }
    }

    private inner class Collector(emitter: ObservableEmitter<List<ByteArray>>, semaphore: FcReleaseSemaphore) :
        FcQueueBaseEmitterWrapper<FcProtocolPacket, List<ByteArray>>(emitter, semaphore) {

        private val blocks = ArrayList<ByteArray>()

        override fun onNext(t: FcProtocolPacket) {
            try {
                val data = t.keyData
                if (data == null || data.isEmpty()) throw FcFormatException(t)
                if ((data[0].toInt() and 0xFF) != type) return
                if (t.keyId == KEY_DATA) {
                    val block = data.copyOfRange(1, data.size)
                    blocks.add(block)
                    listener?.onSyncSize(block.size)
                } else {
                    val result = if (data.size > 1) data[1].toInt() and 0xFF else 0
                    if (result != 0) throw FcSyncTerminateException(result)
                    emitter.onNext(ArrayList(blocks))
                    onComplete()
                }
            } catch (e: Exception) {
                Exceptions.throwIfFatal(e)
                onError(e)
            }
        }
    }

    private companion object {
        const val GROUP: Byte = 0x05
        const val KEY_REQUEST: Byte = 0x10
        const val KEY_DATA: Byte = 0x11
        const val KEY_END: Byte = 0x12
    }
}

/** Reads the ECG recordings, which the device keeps apart from the other data (type 7). */
internal class SyncDedicatedTypeOperation(
    listener: SyncDataFeature.SyncSizeListener?,
    priority: FcPriority,
) : SyncTypeOperation(7, listener, priority)

/**
 * Measures a health value now (5/0x44 with the type and count): the device answers [count] times
 * with 5/0x45 as [ProtocolPacketCodec.parseHealthData] reads; the measuring is switched off at the
 * end (count 0).
 */
internal class HealthRealTimeOperation(
    private val type: Int,
    private val count: Int,
    private val deviceInfo: FcDeviceInfo,
) : FcProtocolOperation<FcHealthDataResult>() {

    override fun protectedRun(emitter: ObservableEmitter<FcHealthDataResult>, semaphore: FcReleaseSemaphore, queue: FcProtocolQueue) {
        val wrapper = object : FcQueueBaseEmitterWrapper<FcHealthDataResult, FcHealthDataResult>(emitter, semaphore) {
            override fun onNext(t: FcHealthDataResult) {
                emitter.onNext(t)
            }
        }
        queue.receiveProtocolPacket()
            .filter { it.cmdId == GROUP && it.keyId == KEY_RESULT }
            .timeout(30, TimeUnit.SECONDS)
            .take(count.toLong())
            .map { ProtocolPacketCodec.parseHealthData(it, deviceInfo) }
            .doFinally { queue.sendProtocolPacket(FcProtocolPacket(GROUP, KEY_SWITCH, byteArrayOf(type.toByte(), 0)), semaphore) }
            .subscribe(wrapper)
        try {
            queue.sendProtocolPacket(FcProtocolPacket(GROUP, KEY_SWITCH, byteArrayOf(type.toByte(), count.toByte())), semaphore)
        } catch (e: Exception) {
            wrapper.onError(e)
        }
    }

    private companion object {
        const val GROUP: Byte = 0x05
        const val KEY_SWITCH: Byte = 0x44
        const val KEY_RESULT: Byte = 0x45
    }
}
