/*
 * Streams Opus audio between the app and a watch over BLE through the connector's current
 * connection. startOpusTransfer must run first: it stores the RxBleConnection that
 * sendControlCommand dereferences, and it subscribes to the reply stream built by
 * ReplyObservableMapper. In receive mode, incoming notifications are parsed into opusQueue and
 * reported as result code 1. In send mode, a reply starting with 3 drains pcmDataQueue through
 * sendOpusData and then stops the transfer. resultSubject reports 0 for started, 1 for data, 2 for
 * timeout and -1 for errors.
 */
package com.pritezo.fitcloud.sdk.v2.features

import com.polidea.rxandroidble3.RxBleConnection
import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.polidea.rxandroidble3.exceptions.BleGattCannotStartException
import com.pritezo.fitcloud.sdk.internal.connection.FcConnection
import com.pritezo.wearkit.base.connector.BaseConnector
import com.pritezo.wearkit.base.utils.BytesUtil
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import timber.log.Timber

class FcOpusFeature(
    private val connector: BaseConnector<FcConnection>,
    private val isInternalUse: Boolean
) {
    companion object {
        internal const val TAG = "Fc#OpusFeature"
        internal val SERVICE_UUID: UUID = UUID.fromString("0000aa55-3c17-d293-8e48-14fe2e4da212")
        private val WRITE_CHARACTERISTIC_UUID: UUID = UUID.fromString("0000ab02-0000-1000-8000-00805f9b34fb")
        internal val NOTIFY_CHARACTERISTIC_UUID: UUID = UUID.fromString("0000aa02-0000-1000-8000-00805f9b34fb")
        private const val SYNC_BYTE_1: Byte = 0x55
        private const val SYNC_BYTE_2: Byte = 0xAA.toByte()
        private const val CMD_START: Byte = 0x01
        private const val CMD_STOP: Byte = 0x02
        private const val REPLY_END_CODE = 0x03
    }

    private lateinit var opusTransferCallback: (Boolean) -> Unit
    private val finishSubject = PublishSubject.create<Unit>()
    /**
     * Internal use gets a PublishSubject that stopOpusTransfer leaves open. External use gets a
     * BehaviorSubject, which replays the latest result to late subscribers and is completed on
     * stop.
     */
    private val resultSubject: Subject<FcResultData> = if (isInternalUse) PublishSubject.create<FcResultData>() else BehaviorSubject.create<FcResultData>()
    var opusQueue = LinkedBlockingQueue<ByteArray>()
        private set
    var pcmDataQueue = LinkedBlockingQueue<ByteArray>()
    var currentSendOpusByteArray = ByteArray(0)
    private var  rxBleConnection:RxBleConnection?=null

    class OpusReplyConsumer(
        private val isSend: Boolean,
        private val feature: FcOpusFeature,
        private val connection: FcConnection
    ) : Consumer<ByteArray> {
        override fun accept(data: ByteArray) {
            Timber.tag(TAG).i("isSend: $isSend, data: ${BytesUtil.bytes2HexStr(data)}")
            if (isSend) {
                // Only the first byte is checked as the end code. The rest of the reply is
                // ignored.
                val endCode = data.firstOrNull()?.toInt()
                if (data.isNotEmpty() && endCode == REPLY_END_CODE) {
                    while(feature.pcmDataQueue.isNotEmpty()){
                        // take is reached only after isNotEmpty succeeds, so it blocks only if
                        // another thread empties the queue in between.
                        feature.currentSendOpusByteArray = feature.pcmDataQueue.take()
                        // Chunks are capped at 170 bytes or the MTU batch size, whichever is
                        // smaller. With a 244-byte batch size, a 400-byte array gives chunks of
                        // 170, 170 and 60. sendOpusData wraps each in a 5-byte header, so the
                        // 175-byte packet still fits in one normal write.
                        val chunkSize = connection.mtuMaxBatchSize.coerceAtMost(170)
                        val chunks = feature.currentSendOpusByteArray.toList().chunked(chunkSize).map { it.toByteArray() }
                        // Each write is subscribed without waiting and its errors are swallowed.
                        // The loop and the stop command that follows therefore do not wait for the
                        // chunks to be delivered.
                        chunks.forEach { chunk ->
                            feature.sendOpusData(chunk).onErrorComplete().subscribe()
                        }
                    }
                    //发送完成了
                    feature.stopOpusTransfer()
                    // opusTransferCallback is lateinit, so setOpusTransferCallback must be called
                    // before a send-mode end reply arrives.
                    feature.opusTransferCallback.invoke(true)
                }
            } else {
                feature.handleReceivedData(data)
                feature.resultSubject.onNext(FcResultData(data, 1))
            }
        }
    }

    class TransferErrorConsumer(
        private val feature: FcOpusFeature
    ) : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            Timber.tag(TAG).w(error)
            // A timeout also sends CMD_STOP to the device and reports code 2. Any other error is
            // reported as -1 together with the throwable.
            if (error is TimeoutException) {
                Timber.tag(TAG).w("KEY_REPLY_END")
                //发送停止指令
                feature.sendControlCommand(CMD_STOP)
                    .onErrorComplete()
                    .subscribe()
                //将会超时退出这里
                feature.resultSubject.onNext(FcResultData(null, 2))
            } else {
                feature.resultSubject.onNext(FcResultData(null, -1, error))
            }
        }
    }

    fun setOpusTransferCallback(callback: (Boolean) -> Unit) {
        opusTransferCallback = callback
    }

    fun observerResult(): Observable<FcResultData> {
        return resultSubject
    }

    private fun parseOpusFrames(data: ByteArray) {
        var offset = 0
        // A frame is 0x55, 0xAA, 0x01, a big-endian 16-bit length, then the payload. For example,
        // 55 AA 01 00 03 x y z gives length 3; 0+5+3 = 8 fits an 8-byte array, so [x, y, z] is
        // queued and offset moves to 8. Parsing ends at the first mismatch or truncated frame, and
        // the leftover bytes are dropped rather than kept for the next packet.
        while (offset < data.size - 5) { // 需要至少6字节来判断是否有完整帧
            if (data[offset] == SYNC_BYTE_1 &&
                data[offset + 1] == SYNC_BYTE_2 &&
                data[offset + 2] == CMD_START
            ) {
                // 解析长度
                val lengthHigh = data[offset + 3].toInt() and 0xFF
                val lengthLow = data[offset + 4].toInt() and 0xFF
                val frameLength = (lengthHigh shl 8) or lengthLow

                // 检查是否有完整帧数据
                if (offset + 5 + frameLength <= data.size) {
                    // 提取Opus帧数据并存入队列
                    val opusFrame = data.copyOfRange(offset + 5, offset + 5 + frameLength)
                    // put blocks only when the queue is full. The queue is created without a
                    // capacity, so it is unbounded.
                    opusQueue.put(opusFrame) // 使用阻塞式put
                    offset += 5 + frameLength
                } else {
                    // 数据不完整
                    break
                }
            } else {
                // 同步头不匹配，停止解析
                break
            }
        }
    }

    private fun handleReceivedData(data: ByteArray) {
        // Packets shorter than the 5-byte header cannot hold a frame.
        if(data.size < 5) return
        parseOpusFrames(data)
    }

    /**
     * 外部调用方，发送对讲的opus数据
     */
    fun sendOpusData(dataArray: ByteArray): Completable {
        val fcConnection = connector.connection
        if (fcConnection == null) {
            return Completable.error(connector.bleDisconnectException())
        }
        var retryCount = 0
        val maxRetries = 3
        // The packet is the 5-byte header plus the payload, using the same layout that
        // parseOpusFrames reads.
        val dataSize = 5 + dataArray.size
        val dataBytes = ByteArray(dataSize)
        // 构造协议包
        dataBytes[0] = SYNC_BYTE_1
        dataBytes[1] = SYNC_BYTE_2
        dataBytes[2] = CMD_START
        // The length field holds 16 bits; for example, 300 bytes is encoded as 0x01, 0x2C.
        dataBytes[3] = (dataArray.size shr 8).toByte()  // 长度高位
        dataBytes[4] = dataArray.size.toByte()          // 长度低位
        dataArray.copyInto(dataBytes, 5)               // 复制数据主体

        Timber.tag(TAG).i("sendOpusData mtu: ${fcConnection.mtuMaxBatchSize}, data: ${BytesUtil.bytes2HexStr(dataBytes)}")
        // A packet that fits the MTU batch size is sent as one write with a 1-second timeout.
        // Larger packets go through a long write that is split into batches of that size.
        return if (dataSize <= fcConnection.mtuMaxBatchSize) {
            // 普通写入（增加超时）
            fcConnection.rxBleConnection.writeCharacteristic(WRITE_CHARACTERISTIC_UUID, dataBytes)
                .timeout(1000, TimeUnit.MILLISECONDS)
                .doOnSuccess(WriteSuccessLogger)
                .ignoreElement()
                .doOnError { error ->
                    when (error) {
                        is TimeoutException, is BleGattCannotStartException -> {
                            // retryCount only counts the failures and logs them. The write is not
                            // resubscribed, and onErrorComplete below turns every error into
                            // completion.
                            if (retryCount < maxRetries) {
                                retryCount++
                                Timber.tag(TAG).w(
                                    "${if (error is TimeoutException) "Timeout error" else "GATT error"}, retry: $retryCount"
                                )
                                return@doOnError
                            }
                        }
                    }
                    Timber.tag(TAG).w(error, "Write failed after $retryCount retries")
                }
                .onErrorComplete()
        } else {
            // 长包写入
            fcConnection.rxBleConnection.createNewLongWriteBuilder().apply {
                setBytes(dataBytes)
                setCharacteristicUuid(WRITE_CHARACTERISTIC_UUID)
                setMaxBatchSize(fcConnection.mtuMaxBatchSize)
            }.build().ignoreElements()
        }
    }

    fun startOpusTransfer(isSend: Boolean = false): Completable {
        Timber.tag(TAG).i("startOpusTransfer")
        val fcConnection = connector.connection
        if (fcConnection == null) {
            // With no connection, the returned Completable completes without error and
            // resultSubject gets nothing.
            return Completable.error(BleDisconnectedException()).onErrorComplete()
        }
        val conn = fcConnection.rxBleConnection
        rxBleConnection = conn
        // Service discovery feeds the mappers, then the reply stream. For each emitted item in
        // receive mode, CMD_START is written and code 0 is reported. In send mode nothing is
        // written, and the chain waits for the device's end reply.
        return conn.discoverServices()
            .flatMap(ServicesDiscoveredMapper)
            .map(CharacteristicsMapper)
            .flatMapObservable(ReplyObservableMapper(fcConnection, this, isSend))
            .flatMapCompletable {
                if (isSend) {
                    Completable.complete()
                } else {
                    sendControlCommand(CMD_START).doOnComplete {
                        resultSubject.onNext(FcResultData(null, 0))
                    }
                }
            }
            .doOnError(StartErrorLogger)
            .doOnError { error -> resultSubject.onNext(FcResultData(null, -1, error)) }
    }

    fun stopOpusTransfer() {
        try {
            Timber.tag(TAG).i("stopOpusTransfer")
            // 发送停止命令（非阻塞）
            sendControlCommand(CMD_STOP).subscribe()
            // After onComplete, an external subject ignores further results, so a new transfer on
            // this instance cannot report through it.
            if(!isInternalUse) resultSubject.onComplete()
            finishSubject.onNext(Unit)
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "stopOpusTransfer error")
        }
    }

    private fun sendControlCommand(command: Byte): Completable {
        // rxBleConnection is set only by startOpusTransfer. Calling this earlier throws, which
        // stopOpusTransfer catches and logs. Write errors are logged and then completed, so
        // callers never see them.
        return rxBleConnection!!.writeCharacteristic(
            WRITE_CHARACTERISTIC_UUID,
            byteArrayOf(command)
        )
            .ignoreElement()
            .doOnError(ControlErrorLogger)
            .onErrorComplete()
    }

    fun observableFinish(): Observable<Unit> {
        return finishSubject
    }
}
