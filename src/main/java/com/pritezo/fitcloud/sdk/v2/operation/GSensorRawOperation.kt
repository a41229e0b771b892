/*
 * Starts raw G-Sensor reporting and passes the device's byte frames through unchanged. The
 * acknowledgement listener is subscribed before the start command is sent. RawGSensorStreamMapper
 * then checks the acknowledgement, enables raw mode and returns the raw stream. Completion, error
 * and disposal each turn raw mode off and send the stop command.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.exception.FcGSensorStartFailedException
import com.pritezo.fitcloud.sdk.internal.adapter.FcProtocolOperation
import com.pritezo.fitcloud.sdk.internal.adapter.FcQueueSimpleEmitterWrapper
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.protocol.serialization.FcProtocolQueue
import com.pritezo.fitcloud.sdk.internal.semaphore.FcReleaseSemaphore
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import java.util.concurrent.TimeUnit

/**
 * 启动 G-Sensor 原始数据上报并持续接收原始字节
 * CMD=0x05, KEY=0x31 发送启动指令，KEY=0x32 为停止指令，返回原始字节
 */
class GSensorRawOperation : FcProtocolOperation<ByteArray>() {

    override fun protectedRun(
        emitter: ObservableEmitter<ByteArray>,
        releaseSemaphore: FcReleaseSemaphore,
        fcProtocolQueue: FcProtocolQueue
    ) {
        // 使用队列安全发射器，结合 doOnTerminate/doOnDispose 做统一收尾
        val safeEmitter = FcQueueSimpleEmitterWrapper(emitter, releaseSemaphore)
        fcProtocolQueue.run {
            receiveProtocolPacket()
                .filter(RawGSensorPacketFilter)
                .timeout(15, TimeUnit.SECONDS)
                .firstOrError()
                .flatMapObservable(RawGSensorStreamMapper(fcProtocolQueue))
                .doOnTerminate {
                    fcProtocolQueue.setReceiveRawData(false)
                    fcProtocolQueue.sendProtocolPacket(
                        FcProtocolPacket(5, 50),
                        releaseSemaphore
                    )
                }
                .doOnDispose {
                    fcProtocolQueue.setReceiveRawData(false)
                    fcProtocolQueue.sendProtocolPacket(
                        FcProtocolPacket(5, 50),
                        releaseSemaphore
                    )
                }
        }.subscribe(safeEmitter)

        // 发送启动指令，失败时通过发射器报错
        try {
            // Sent only after the listener is subscribed, so the acknowledgement cannot be missed.
            // A send exception is reported through safeEmitter.
            fcProtocolQueue.sendProtocolPacket(
                FcProtocolPacket(5, 49),
                releaseSemaphore
            )
        } catch (e: Exception) {
            safeEmitter.onError(e)
        }
    }

    /** 仅接受原始数据启动确认：CMD=0x05, KEY=0x33 */
    private object RawGSensorPacketFilter : Predicate<FcProtocolPacket> {
        override fun test(pack: FcProtocolPacket): Boolean {
            return pack.cmdId.toInt() == 5 && pack.keyId.toInt() == 51
        }
    }

    /**
     * ACK 后转换为原始字节流
     * 根据 KEY_DATA[0] 决定是否返回原始数据流。
     */
    private class RawGSensorStreamMapper(
        private val queue: FcProtocolQueue
    ) : Function<FcProtocolPacket, ObservableSource<ByteArray>> {
        override fun apply(ack: FcProtocolPacket): ObservableSource<ByteArray> {
            val data = ack.keyData
            // A missing or empty payload raises FcFormatException, and a first byte other than 1
            // raises FcGSensorStartFailedException. Either error reaches the emitter after the
            // stop cleanup.
            if (data == null || data.isEmpty()) {
                throw FcFormatException(ack)
            }
            if (data[0].toInt() != 1) {
                throw FcGSensorStartFailedException()
            }
            queue.setReceiveRawData(true)
            // The Long.MAX_VALUE-second take adds no practical time limit.
            return queue.receiveProtocolRaw()
                .take(Long.MAX_VALUE, TimeUnit.SECONDS)
        }
    }
}
