/*
 * Runs a G-Sensor game session and emits the device's raw frames as parsed FcGSensorData. The
 * packet listener is subscribed before the start command is sent, so the start result cannot slip
 * past. A successful start result turns on raw delivery in the queue and switches the stream to
 * receiveProtocolRaw. Completion, error and disposal all run the same cleanup: stopSignal cuts the
 * packet stage, raw mode is turned off and the stop command is sent.
 */
package com.pritezo.fitcloud.sdk.v2.operation

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.exception.FcGSensorStartFailedException
import com.pritezo.fitcloud.sdk.internal.adapter.FcProtocolOperation
import com.pritezo.fitcloud.sdk.internal.adapter.FcQueueSimpleEmitterWrapper
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.internal.protocol.serialization.FcProtocolQueue
import com.pritezo.fitcloud.sdk.internal.semaphore.FcReleaseSemaphore
import com.pritezo.fitcloud.sdk.v2.model.settings.FcGSensorData
import com.pritezo.wearkit.base.utils.BytesUtil
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import io.reactivex.rxjava3.subjects.PublishSubject
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * 启动 G-Sensor 游戏模式并持续接收游戏包数据
 * CMD=0x05, KEY=0x58 发送启动指令；KEY=0x59 为启动结果；KEY=0x5B 为停止指令
 */
class GSensorGameOperation : FcProtocolOperation<FcGSensorData>() {

    private val tag = "GSensorGameOperation"
    override fun protectedRun(
        emitter: ObservableEmitter<FcGSensorData>,
        releaseSemaphore: FcReleaseSemaphore,
        fcProtocolQueue: FcProtocolQueue
    ) {
        // 使用队列安全发射器，结合 doOnTerminate/doOnDispose 做统一收尾
        val safeEmitter = FcQueueSimpleEmitterWrapper(emitter, releaseSemaphore)
        // Fires once during cleanup so that takeUntil ends the packet stage. It is completed
        // straight after, so a second cleanup path emits nothing further.
        val stopSignal = PublishSubject.create<Unit>()
        fcProtocolQueue.run {
            receiveProtocolPacket()
                .filter(GSensorGamePacketFilter)
                .takeUntil(stopSignal)
                .timeout(15, TimeUnit.SECONDS)
                .firstOrError()
                .flatMapObservable {
                    val data = it.keyData
                    // Missing or empty key data is a format error. A first byte other than 1 means
                    // the device refused to start.
                    if (data == null || data.isEmpty()) {
                        throw FcFormatException(it)
                    }
                    if (data[0].toInt() != 1) {
                        throw FcGSensorStartFailedException()
                    }
                    Timber.tag(tag).i("flatMapObservable")
                    // Raw delivery is switched on only after a confirmed start, just before
                    // subscribing to the raw stream.
                    fcProtocolQueue.setReceiveRawData(true)
                    fcProtocolQueue.receiveProtocolRaw()
                        .take(Long.MAX_VALUE, TimeUnit.SECONDS)
                }
                .doOnTerminate {
                    Timber.tag(tag).i("doOnTerminate")
                    stopSignal.onNext(Unit)
                    stopSignal.onComplete()
                    fcProtocolQueue.setReceiveRawData(false)
                    fcProtocolQueue.sendProtocolPacket(
                        FcProtocolPacket(
                            5,
                            91
                        ), releaseSemaphore
                    )
                }
                .doOnDispose {
                    Timber.tag(tag).i("doOnDispose")
                    stopSignal.onNext(Unit)
                    stopSignal.onComplete()
                    fcProtocolQueue.setReceiveRawData(false)
                    fcProtocolQueue.sendProtocolPacket(
                        FcProtocolPacket(
                            5,
                            91
                        ), releaseSemaphore
                    )
                }
                // 按标准 0x5A5A 帧解析为类型化的 G-Sensor 数据
                .map(GSensorDataParser)
        }.subscribe(safeEmitter)

        // 发送启动指令，失败时通过发射器报错
        try {
            // The start command is sent after the subscription above is in place. A send exception
            // is passed to safeEmitter as an error.
            fcProtocolQueue.sendProtocolPacket(
                FcProtocolPacket(5, 88),
                releaseSemaphore
            )
        } catch (e: Exception) {
            safeEmitter.onError(e)
        }
    }

    /**
     * 仅接受游戏启动结果包：CMD=0x05, KEY=0x59
     */
    private object GSensorGamePacketFilter : Predicate<FcProtocolPacket> {
        override fun test(pack: FcProtocolPacket): Boolean {
            // Here 89 is 0x59, the start-result key named above.
            return pack.cmdId.toInt() == 5 && pack.keyId.toInt() == 89
        }
    }

    /**
     * 将原始二进制 G-Sensor 帧转换为类型化的游戏数据
     */
    private object GSensorDataParser : Function<ByteArray, FcGSensorData> {
        override fun apply(raw: ByteArray): FcGSensorData {
            // A frame shorter than 8 bytes, or one without two 0x5A header bytes, yields an
            // invalid all-zero sample instead of an error. One bad frame therefore does not end
            // the stream.
            if (raw.size < 8 || raw[0] != 0x5A.toByte() || raw[1] != 0x5A.toByte()) {
                return FcGSensorData(false, 0, 0, 0, 0)
            }
            // Axis order in the frame is z at offset 2, x at 4 and y at 6, each read as two bytes.
            // Heart rate is byte 8 read unsigned, so a byte of -1 becomes 255.
            val x = BytesUtil.bytes2Short(raw, 4, 2, true)
            val y = BytesUtil.bytes2Short(raw, 6, 2, true)
            val z = BytesUtil.bytes2Short(raw, 2, 2, true)
            val hr = if (raw.size > 8) {
                (raw[8].toInt() and 0xFF)
            } else {
                0
            }
            return FcGSensorData(true, x.toInt(), y.toInt(), z.toInt(), hr)
        }
    }
}
