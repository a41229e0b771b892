/*
 * Sends an OtaFile to the device over BLE and pulls files back from it. Both paths use one write
 * characteristic and one notify characteristic of a single GATT service. sendOtaFile first
 * refreshes the connection, which builds a fresh OtaTransfer, then discovers services, enables
 * notifications and sends the file header. Every notification after that goes to
 * OtaTransfer.handleAck, which picks the next packet from the ack and writes it, either directly
 * or split into batches. pullFile2 uses a FilePuller to request a file segment by segment and
 * rebuild each segment from notifications. Transfer progress and outcomes go to a companion-level
 * BehaviorSubject that all instances share.
 */
package com.pritezo.fitcloud.sdk.v2.ota

import android.bluetooth.BluetoothGattCharacteristic
import com.polidea.rxandroidble3.NotificationSetupMode
import com.polidea.rxandroidble3.RxBleConnection
import com.polidea.rxandroidble3.exceptions.BleCharacteristicNotFoundException
import com.polidea.rxandroidble3.exceptions.BleDisconnectedException
import com.pritezo.fitcloud.sdk.internal.FcConnectorImpl
import com.pritezo.fitcloud.sdk.internal.connection.FcConnection
import com.pritezo.fitcloud.sdk.v2.utils.Util
import com.pritezo.wearkit.base.utils.BytesUtil
import com.pritezo.wearkit.base.utils.CRCUtil
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import timber.log.Timber
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Collections
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger

/**
 * DFU
 */
class OtaManager2(
    private val connector: FcConnectorImpl
) {

    /**
     * Set by refreshConnection from the connector. When it is null, the public methods fail with
     * BleDisconnectedException.
     */
    private var fcConnection: FcConnection? = null
    private var rxBleConnection: RxBleConnection? = null
    /**
     * Transfer state for the current sendOtaFile run. Each refreshConnection that finds a
     * connection replaces it, so no packet state carries over between runs.
     */
    private var sender: OtaTransfer? = null

  //--------------------------私有方法--------------------------//
    internal fun refreshConnection() {
        // The previous transfer's disposable is disposed before the transfer object is replaced.
        sender?.disposable?.dispose()
        fcConnection = connector.connector.getConnection()
        rxBleConnection = fcConnection?.rxBleConnection
        Timber.tag(LOG_TAG).i("mtuMaxBatchSize = ${fcConnection?.mtuMaxBatchSize}")
        // Copies into locals let the null checks smart-cast, which the mutable fields themselves
        // cannot.
        val rxConnection = rxBleConnection
        val connection = fcConnection
        if (rxConnection != null && connection != null) {
            // The connection's mtuMaxBatchSize becomes the limit at which writePacket switches
            // from a single write to a long write.
            sender = OtaTransfer(rxConnection, connection.mtuMaxBatchSize)
        }
    }

    /**
     * Requests a file from the device in segments and rebuilds each segment from notifications.
     * One instance serves one pullFile2 call.
     */
    private class FilePuller(
        private val rxBleConnection: RxBleConnection,
    ) {

        /**
         * Emits once after every segment has been pulled, so pullFile2 can end the notification
         * stream with takeUntil.
         */
        val completeSubject: PublishSubject<Unit> = PublishSubject.create()

        fun pullFile3(fileName: String, totalLength: Long, notifyObservable: Observable<ByteArray>): Observable<ByteArray> {
            // Splits totalLength into reads of at most PULL_SEGMENT_SIZE bytes. Each read gets its
            // offset and length and emits one rebuilt segment.
            return chunked(totalLength, PULL_SEGMENT_SIZE) { offset, readLen ->
                pullOneSegment(fileName, readLen, offset, notifyObservable)
            }.doOnComplete {
                completeSubject.onNext(Unit)
            }
        }

        /**
         * Writes one pull request when the notification stream is subscribed. It then collects
         * notifications until the length announced in the ack header has arrived, and emits the
         * buffer as one array. The buffer, the expected length and the header flag are created per
         * call, so each segment starts from fresh state.
         */
        private fun pullOneSegment(
            file_name: String,
            readLen: Int,
            offset: Long,
            notify: Observable<ByteArray>,
        ): Observable<ByteArray> {
            val out = ByteArrayOutputStream()
            var expectedLen = 0
            var waitingHeader = true

            return notify
                .doOnSubscribe {
                    // The request always names the OTA_FILE_OPUS_RECORD file type and passes 0 as
                    // the fourth argument, whatever the file name is.
                    val bytes = OtaPacketBuilder.buildPullRequest(
                        OtaFileType.OTA_FILE_OPUS_RECORD.code,
                        offset,
                        0,
                        readLen,
                        file_name,
                    )
                    // The write is fired from doOnSubscribe so that the notification subscription
                    // is already active when the device answers. A failed write is only logged,
                    // which leaves the timeout to end the segment.
                    rxBleConnection.writeCharacteristic(WRITE_CHARACTERISTIC_UUID, bytes)
                        .ignoreElement()
                        .subscribe(
                            {},
                            { throwable ->
                                Timber.tag(LOG_TAG)
                                    .w(throwable, "pull write failed, offset=%d", offset)
                            },
                        )
                }
                .doOnNext { ackPkg ->
                    if (ackPkg.isEmpty()) return@doOnNext
                    // The first non-empty notification of a segment carries a 12-byte header.
                    // Later notifications are raw data appended to the buffer.
                    if (waitingHeader) {
                        if (ackPkg.size < 12) {
                            throw IOException("invalid pull ack header size=${ackPkg.size}")
                        }
                        val cmd = ackPkg[0].toInt() and 0xFF
                        when (cmd) {
                            OtaCommand.OTA_CMD_PULL_ACK.code -> {
                                // The segment's announced data length is read from the header with
                                // OtaParser.readVersion. Zero or a negative value fails the
                                // segment.
                                val ackLen = OtaParser.readVersion(ackPkg)
                                if (ackLen <= 0) {
                                    throw IOException("invalid pull ack len=$ackLen")
                                }
                                expectedLen = ackLen
                                waitingHeader = false
                                // Bytes after the 12-byte header are already payload, so a 30-byte
                                // first packet adds 18 bytes to the buffer.
                                out.write(ackPkg, 12, ackPkg.size - 12)
                                Timber.tag(LOG_TAG)
                                    .d(
                                        "PULL_ACK offset=%d readLen=%d ackLen=%d firstPkgData=%d",
                                        offset,
                                        readLen,
                                        ackLen,
                                        ackPkg.size - 12,
                                    )
                            }

                            OtaCommand.OTA_CMD_OTHER_ERROR_ACK.code -> {
                                // The device error code sits at byte 12. A header of exactly 12
                                // bytes gives code 0.
                                val code = if (ackPkg.size > 12) ackPkg[12] else 0
                                throw FcOtaAckException(FcACKTypeInfo.fromInt(code))
                            }

                            else -> throw IOException("unexpected ota cmd=${ackPkg[0].toInt() and 0xFF}")
                        }
                        return@doOnNext
                    }
                    out.write(ackPkg)
                    Timber.tag(LOG_TAG)
                        .d(
                            "PULL_ACK cont offset=%d contPkg=%d buffer=%d",
                            offset,
                            ackPkg.size,
                            out.size(),
                        )
                }
                .takeUntil { expectedLen > 0 && out.size() >= expectedLen }
                .timeout(PULL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .ignoreElements()
                .andThen(Observable.fromCallable { out.toByteArray() })
        }

        companion object {
            /**
             * 61440 bytes is the largest amount read by one pull request.
             */
            private const val PULL_SEGMENT_SIZE = 60 * 1024
            /**
             * Applies between notifications of a segment, so 20 seconds of silence fails the pull
             * with TimeoutException.
             */
            private const val PULL_TIMEOUT_SECONDS = 20L
        }
    }

    /**
     * Holds the state of one OTA upload: the parsed file, the running offset and the last packet
     * sent. From this state each device ack produces either the next packet or a resend.
     */
    private class OtaTransfer(
        private val rxBleConnection: RxBleConnection,
        private val maxBatchSize: Int,
    ) {

        private var otaFile: OtaFile? = null
        private var paused: Boolean = false
        private var initialized: Boolean = false

        /**
         * Both fileSize and blockCount come from the file. The resume info in START_ACK is checked
         * against them.
         */
        private var fileSize: Int = 0
        private var blockCount: Int = 0
        /**
         * Both packageMtu and packetLength are read from START_ACK. While batchSize and
         * packetLength are both 0, sendBytes writes every packet directly.
         */
        private var packageMtu: Int = 0
        private var packetLength: Int = 0
        /**
         * packageMtu rounded down to a multiple of 10. Packets larger than this are split by
         * startSplitting.
         */
        private var batchSize: Int = 0
        /**
         * Counts over header plus payload, so payload bytes are read from fileData at
         * otaFileOffset minus fileHeader.size.
         */
        private var otaFileOffset: Int = 0
        /**
         * The last packet built, sent again whenever the device asks for a resend.
         */
        private var lastPacket: ByteArray = byteArrayOf()
        private var fileHeader: ByteArray = byteArrayOf()
        private var fileData: ByteArray = byteArrayOf()

        /**
         * Bytes of the packet being sent, which startSplitting reads. Callers fill it with the
         * same bytes they pass to sendBytes. It is a synchronized list because slices are copied
         * on the io scheduler.
         */
        private val pendingBytes: MutableList<Byte> = Collections.synchronizedList(mutableListOf())

        lateinit var notifyObservable: Observable<ByteArray>
        /**
         * Disposed by refreshConnection when this transfer is replaced. It starts as an already
         * disposed instance.
         */
        var disposable: Disposable = Disposable.disposed()
        /**
         * Emits on an END or ABORT ack and on release, which ends the notification stream in
         * sendOtaFile.
         */
        val completeSubject = PublishSubject.create<Unit>()
        /**
         * One mutable instance is reused for every progress report, so each emission on
         * resultSubject is the same object with an updated progress value.
         */
        private val resultData = FcResultData(FcACKTypeInfo.OTA_UPGRADE_ING)

        fun sendFileHeader() {
            // The head packet is built from OtaParser.readUniformItemByte of the file bytes, so
            // initWith must have run first.
            val firstPkg = OtaPacketBuilder.buildHeadPacket(OtaParser.readUniformItemByte(otaFile?.bytes!!))
            sendBytes(firstPkg)
        }

        private fun sendBytes(byteArray: ByteArray) {
            // An empty packet is published as OTA_ACK_FILE_SIZE_ERROR and thrown, which fails the
            // transfer when the call comes from handleAck.
            if(byteArray.isEmpty()) {
                resultSubject.onNext(FcResultData(FcACKTypeInfo.OTA_ACK_FILE_SIZE_ERROR))
                throw FcOtaAckException(FcACKTypeInfo.OTA_ACK_FILE_SIZE_ERROR)
            }

            // The direct path is taken before START_ACK has set the sizes, or when the packet fits
            // one batch. With batchSize 240, a 200-byte packet goes out in one write, while a
            // 500-byte packet is split from pendingBytes.
            if ((batchSize == 0 && packetLength == 0) || byteArray.size <= batchSize) {
                writePacket(byteArray).subscribe()
                // Clearing here keeps this packet's queued bytes from being sent again with the
                // next packet.
                pendingBytes.clear()
            } else {
                startSplitting()
            }
        }

        /**
         * Sends pendingBytes in slices of at most batchSize, one after another. The size is
         * captured at the start, so bytes added later are not part of this run.
         */
        private fun startSplitting() {
            val size = pendingBytes.size
            val atomicInteger = AtomicInteger(0)
            // The interval ticks drive the slicing, and concatMap waits for each write to finish
            // before it handles the next tick. The 10 ms period applies only when
            // Util.isHarmonyOS5 returns true.
            Observable
                .interval(0,if (Util.isHarmonyOS5())10 else 0, TimeUnit.MILLISECONDS, Schedulers.io())
                .takeUntil {
                    return@takeUntil atomicInteger.get() >= size
                }
                .concatMap {
                    //Next packet index
                    val start = atomicInteger.get()

                    // Ticks queued behind the last write find the index already at size and do
                    // nothing.
                    if (start >= size) {
                        return@concatMap Observable.empty<Any>()
                    }

                    // For size 500 and batchSize 240, the slices are 0..240, 240..480 and
                    // 480..500.
                    var end = size
                    if ((end - start) > batchSize) {
                        end = start + batchSize
                    }

                    val finalEnd = end
                    val slice = synchronized(pendingBytes) {
                        val bytes = pendingBytes.subList(start, end).toByteArray()
                        // pendingBytes is cleared once the final slice has been copied, before it
                        // is written.
                        if (finalEnd == size) {
                            pendingBytes.clear()
                        }
                        bytes
                    }
                    writePacket(slice)
                        .andThen(Completable.fromAction {
                            // The index moves on only after the slice's write completes, so the
                            // next tick reads the following start.
                            atomicInteger.set(finalEnd)
                        })
                        .toObservable()
                }
                .doOnError {
                    // Errors are logged and then completed, so a failed split never reaches the
                    // caller.
                    Timber.tag(LOG_TAG).i("startSplitting $it")
                }
                .onErrorComplete()
                .subscribe()
        }

        /**
         * Data of up to maxBatchSize bytes goes in one characteristic write, retried three times.
         * Longer data goes through a long write split into maxBatchSize chunks. Errors are logged
         * and swallowed, so the returned Completable always completes.
         */
        private fun writePacket(bytes: ByteArray): Completable {
            if (bytes.size <= maxBatchSize) {
                return rxBleConnection
                    .writeCharacteristic(WRITE_CHARACTERISTIC_UUID, bytes)
                    .ignoreElement()
                    .retry(3)
                    .doOnError {
                        Timber.tag(LOG_TAG).w(it, "writeData")
                    }
                    .onErrorComplete()
            }

            val builder = rxBleConnection.createNewLongWriteBuilder()
                .setBytes(bytes)
                .setCharacteristicUuid(WRITE_CHARACTERISTIC_UUID)
                .setMaxBatchSize(maxBatchSize)
                .setWriteOperationRetryStrategy {
                    val retryCount = AtomicInteger(0)
                    it.flatMap { failure ->
                        val batchIndex = failure.batchIndex
                        val exception = failure.cause
                        // Retry depends on the index of the failing batch. Failures in batches 0
                        // to 2 are retried after 100 ms, at most three times per long write, and
                        // later ones fail the long write.
                        if (batchIndex < 3 && retryCount.getAndIncrement() < 3) {
                            Timber.tag(LOG_TAG).w(exception, "upstream retry times: $batchIndex")
                            return@flatMap Observable.timer(
                                100,
                                TimeUnit.MILLISECONDS
                            ).flatMap {
                                // Emitting the failure again after the delay tells the long write
                                // to retry that batch.
                                Observable.just(failure)
                            }
                        } else {
                            return@flatMap Observable.error(exception)
                        }
                    }
                }
            return builder.build()
                .ignoreElements()
                .doOnError {
                    Timber.tag(LOG_TAG).w(it, "writeData")
                }
                .onErrorComplete()
        }

        /**
         * Wraps handleAck so that a thrown FcOtaAckException becomes an error of the returned
         * Completable, which ends sendOtaFile's stream.
         */
        fun writeDataAsync(data: ByteArray): Completable {
          return  Completable.fromAction {
                Timber.tag(LOG_TAG).d("receiveData:" + BytesUtil.bytes2HexStr(data))
                handleAck(data)
            }
        }

        /**
         * Runs only once per instance, and later calls with another file are ignored. Header,
         * payload, fileSize and blockCount are parsed up front, so the acks only need to slice
         * fileData.
         */
        fun initWith(file: OtaFile) {
            if (initialized) return
            initialized = true
            otaFile = file
            val bytes = file.bytes!!
            fileHeader = OtaParser.getHeader(bytes)
            fileSize = OtaParser.readPackSize(bytes)
            blockCount = OtaParser.readPackCount(bytes)
            fileData = OtaParser.getPayload(bytes)
        }

        /**
         * Emits only when the integer percentage changes, so acks at 25.2% and 25.9% give a single
         * report of 25.
         */
        private fun reportProgress(progress: Int) {
            if (resultData.progress != progress) {
                Timber.tag(LOG_TAG).i("progress===%s", progress)
                resultData.progress = progress
                resultSubject.onNext(resultData)
            }
        }

        /**
         * pendingBytes is cleared first so that the resend holds only lastPacket and no leftovers
         * from a split.
         */
        fun retryLastPacket() {
            Timber.tag(LOG_TAG).i("retry otaFileOffset===%s", otaFileOffset)
            pendingBytes.clear()
            pendingBytes.addAll(lastPacket.toList())
            sendBytes(lastPacket)
        }

        /**
         * Acts on the first byte of a notification. Each ack either sends the next packet, resends
         * lastPacket, finishes, or publishes an error and throws. Commands not listed here are
         * ignored.
         */
        fun handleAck(data: ByteArray) {
            if(data.isEmpty()) {
                resultSubject.onNext(FcResultData(FcACKTypeInfo.OTA_ACK_OTHER_ERROR))
                throw FcOtaAckException(FcACKTypeInfo.OTA_ACK_OTHER_ERROR)
            }
            val response = data[0].toInt() and 0xFF
            Timber.tag(LOG_TAG).i("response=${data[0].toInt() and 0xFF}")

            when (response) {
                OtaCommand.OTA_CMD_START_ACK.code -> {
                    // A value of 1 from OtaParser.readVersion marks an error START_ACK, whose code
                    // is at byte 12.
                    if (OtaParser.readVersion(data) == 1) {
                        val errCode = data[12]
                        resultSubject.onNext(FcResultData(FcACKTypeInfo.fromInt(errCode)))
                        throw FcOtaAckException(FcACKTypeInfo.fromInt(errCode))
                    } else {
                        // Otherwise the ack carries the device's resume info and the packet size
                        // to use.
                        val packOffset = OtaParser.readOffset16(data)
                        val packCount = OtaParser.readCount(data)
                        val packageOffsetCheck = OtaParser.readOffset24(data)
                        packageMtu = OtaParser.readHeaderFlags(data)
                        Timber.tag(LOG_TAG).i("packageMtu=${packageMtu}")

                        // For a packageMtu of 247, batchSize is 247 - 7 = 240.
                        batchSize = packageMtu - packageMtu % 10
                        packetLength = OtaParser.readHeaderCrc(data)
                        // Any zero field, or a mismatch with this file's size or block count,
                        // starts over with the start packet carrying the header. Only a full match
                        // resumes at the device's offset.
                        if (packOffset == 0 || packCount == 0 || packageOffsetCheck == 0 || (packOffset != fileSize || packCount != blockCount)) {
                            lastPacket = OtaPacketBuilder.buildStartPacket(
                                packageOffset = 0,
                                crc = CRCUtil.calcCrc16(fileHeader).toShort(),
                                firstPkgSize = fileHeader.size.toShort(),
                                data = fileHeader
                            )
                            pendingBytes.addAll(lastPacket.toList())
                            sendBytes(lastPacket)
                        } else {
                            otaFileOffset = packageOffsetCheck
                            // An offset of 5000 with a fileSize of 20000 reports 25.
                            val percent = otaFileOffset.toDouble() / fileSize.toDouble() * 100.0
                            reportProgress(percent.toInt())

                            // A full packetLength chunk is sent while it ends before fileSize.
                            // Otherwise the rest of fileData goes as the final chunk.
                            if (otaFileOffset + packetLength < fileSize) {
                                // With a 64-byte header and packetLength 1000, offset 1064 takes
                                // fileData[1000, 2000).
                                val data =
                                    fileData.toList()
                                        .subList(
                                            otaFileOffset - fileHeader.size,
                                            otaFileOffset + packetLength - fileHeader.size
                                        )
                                        .toByteArray()
                                lastPacket = OtaPacketBuilder.buildPacket(
                                    offset = otaFileOffset,
                                    crc = CRCUtil.calcCrc16(data).toShort(),
                                    dataLen = data.size.toShort(),
                                    commandData = data
                                )
                                pendingBytes.addAll(lastPacket.toList())
                                // The offset advances before the send, so the next DATA_SYNC_ACK
                                // starts after this chunk.
                                otaFileOffset += packetLength
                                sendBytes(lastPacket)
                            } else {
                                val data =
                                    fileData.toList()
                                        .subList(otaFileOffset - fileHeader.size, fileData.size)
                                        .toByteArray()
                                lastPacket =
                                    OtaPacketBuilder.buildPacket(
                                        offset = otaFileOffset,
                                        crc = CRCUtil.calcCrc16(data).toShort(),
                                        dataLen = data.size.toShort(),
                                        commandData = data
                                    )
                                otaFileOffset += data.size
                                pendingBytes.addAll(lastPacket.toList())
                                sendBytes(lastPacket)
                            }
                        }
                    }
                }

                // Once the header is acknowledged, the first payload chunk starts right after it,
                // at offset fileHeader.size.
                OtaCommand.OTA_CMD_HEAD_SYNC_ACK.code -> {
                    val errCode = data[12]
                    if (errCode == FcACKTypeInfo.OTA_ACK_OK.value) {
                        // A payload smaller than packetLength is sent whole.
                        val sectionLength = fileData.size.coerceAtMost(packetLength)
                        val currFileData = fileData.toList().subList(0, sectionLength).toByteArray()
                        // With a 64-byte header and packetLength 1000, this chunk is sent at
                        // offset 64, and otaFileOffset then becomes 1064.
                        otaFileOffset += fileHeader.size
                        val bytes = OtaPacketBuilder.buildPacket(
                            otaFileOffset,
                            CRCUtil.calcCrc16(currFileData).toShort(),
                            currFileData.size.toShort(),
                            currFileData
                        )
                        lastPacket = bytes
                        pendingBytes.addAll(bytes.toList())
                        otaFileOffset += currFileData.size
                        sendBytes(bytes)
                    } else if (errCode == FcACKTypeInfo.OTA_ACK_PACKAGE_RESEND.value) {
                        retryLastPacket()
                    } else {
                        // Any other code is published and thrown, which fails the transfer.
                        // doOnError in sendOtaFile then adds no further result for it.
                        resultSubject.onNext(FcResultData(FcACKTypeInfo.fromInt(errCode)))
                        throw FcOtaAckException(FcACKTypeInfo.fromInt(errCode))
                    }
                }

                // Each DATA_SYNC_ACK confirms the previous chunk. Progress is computed from the
                // offset already advanced past that chunk.
                OtaCommand.OTA_CMD_DATA_SYNC_ACK.code -> {
                    Timber.tag(LOG_TAG).d("otaFileOffset===%s", otaFileOffset)
                    val errCode = data[12]
                    if (errCode == FcACKTypeInfo.OTA_ACK_OK.value) {
                        val percent = otaFileOffset.toDouble() / fileSize.toDouble() * 100.0
                        reportProgress(percent.toInt())
                        // When the offset reaches fileSize, all payload has been sent and the end
                        // packet follows.
                        if (otaFileOffset < fileSize) {
                            if (otaFileOffset + packetLength < fileSize) {
                                val currFileData =
                                    fileData.toList()
                                        .subList(
                                            otaFileOffset - fileHeader.size,
                                            otaFileOffset + packetLength - fileHeader.size
                                        )
                                        .toByteArray()
                                lastPacket = OtaPacketBuilder.buildPacket(
                                    offset = otaFileOffset,
                                    crc = CRCUtil.calcCrc16(currFileData).toShort(),
                                    dataLen = currFileData.size.toShort(),
                                    commandData = currFileData
                                )
                                pendingBytes.addAll(lastPacket.toList())
                                otaFileOffset += packetLength
                                sendBytes(lastPacket)
                            } else {
                                Timber.tag(LOG_TAG).d("lastOTAOffset===%s", otaFileOffset.toString())
                                val currFileData =
                                    fileData.toList().subList(otaFileOffset - fileHeader.size, fileData.size)
                                        .toByteArray()

                                lastPacket = OtaPacketBuilder.buildPacket(
                                    offset = otaFileOffset,
                                    crc = CRCUtil.calcCrc16(currFileData).toShort(),
                                    dataLen = currFileData.size.toShort(),
                                    commandData = currFileData
                                )
                                otaFileOffset += currFileData.size
                                pendingBytes.addAll(lastPacket.toList())
                                sendBytes(lastPacket)
                            }
                        } else {
                            // lastPacket is emptied, so a resend request after this point reaches
                            // sendBytes with an empty array and fails with
                            // OTA_ACK_FILE_SIZE_ERROR.
                            lastPacket = byteArrayOf()
                            // The end packet is not added to pendingBytes. It takes the direct
                            // path when it fits one batch.
                            sendBytes(OtaPacketBuilder.buildEndPacket())
                        }
                    } else if (errCode == FcACKTypeInfo.OTA_ACK_PACKAGE_RESEND.value) {
                        retryLastPacket()
                    } else {
                        resultSubject.onNext(FcResultData(FcACKTypeInfo.fromInt(errCode)))
                        throw FcOtaAckException(FcACKTypeInfo.fromInt(errCode))
                    }
                }

                // Both OK and PACKAGE_RESEND resend lastPacket. Other codes are ignored, and the
                // stream waits for the next notification or the timeout.
                OtaCommand.OTA_CMD_OTHER_ERROR_ACK.code -> {
                    val errCode = data[12]
                    if (errCode == FcACKTypeInfo.OTA_ACK_OK.value) {
                        retryLastPacket()
                    }else if (errCode == FcACKTypeInfo.OTA_ACK_PACKAGE_RESEND.value) {
                        retryLastPacket()
                    }
                }

                OtaCommand.OTA_CMD_END_ACK.code -> {
                    // completeSubject fires before the success result and ends the notification
                    // stream in sendOtaFile.
                    completeSubject.onNext(Unit)
                    Timber.tag(LOG_TAG).w("OTA END")
                    resultSubject.onNext(FcResultData(FcACKTypeInfo.OTA_UPGRADE_SUCCESS))
                }

                OtaCommand.OTA_CMD_ABORT_ACK.code -> {
                    completeSubject.onNext(Unit)
                    Timber.tag(LOG_TAG).w("OTA CANCEL")
                    resultSubject.onNext(FcResultData(FcACKTypeInfo.OTA_UPGRADE_CANCEL))
                }
            }
        }
    }

  //--------------------------公有方法--------------------------//

    fun sendOtaFile(otaFile: OtaFile): Completable {
        // Builds a fresh OtaTransfer bound to the current connection before anything else happens.
        refreshConnection()
        if (fcConnection == null) {
            Timber.tag(LOG_TAG).w("connection is null")
            return Completable.error(BleDisconnectedException())
        }
        if(rxBleConnection == null) {
            Timber.tag(LOG_TAG).w("rxBleConnection is null")
            return Completable.error(BleDisconnectedException())
        }
        // refreshConnection sets sender whenever both connections exist, so this guard fails only
        // if that did not happen.
        sender = sender ?: return Completable.error(BleDisconnectedException())
        // initWith must run before the header is sent, because sendFileHeader reads the file set
        // here.
        sender!!.initWith(otaFile)
      return  fcConnection
            ?.rxBleConnection
            ?.discoverServices()
            ?.flatMap {
                it.getService(OTA_SERVICE_UUID)
            }
            ?.map { service ->
                val mWrite = service.getCharacteristic(WRITE_CHARACTERISTIC_UUID)
                    ?: throw BleCharacteristicNotFoundException(
                        WRITE_CHARACTERISTIC_UUID
                    )
                // Writes to this characteristic go as write-without-response.
                mWrite.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                return@map service.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID)
                    ?: throw BleCharacteristicNotFoundException(
                        NOTIFY_CHARACTERISTIC_UUID
                    )
            }
            ?.flatMapObservable { mNotify ->
                return@flatMapObservable rxBleConnection
                    ?.setupNotification(mNotify, NotificationSetupMode.DEFAULT)?.flatMap {
                        // The header is sent only after notifications are enabled, so the device's
                        // first ack arrives on an active subscription.
                        sender?.notifyObservable = it
                        sender?.sendFileHeader()
                        return@flatMap it
                    }?.takeUntil(sender?.completeSubject ?: Observable.empty())
                    ?: return@flatMapObservable Observable.error(BleDisconnectedException())
            }
            ?.timeout(10, TimeUnit.SECONDS)
            ?.flatMapCompletable { data ->
                sender?.writeDataAsync(data) ?: return@flatMapCompletable Completable.error(BleDisconnectedException())
            }
            ?.doOnError {
                // A TimeoutException comes from the 10-second limit between notifications.
                // FcOtaAckException is skipped here because handleAck has already published its
                // result.
                Timber.tag(LOG_TAG).w(it)
                if(it is TimeoutException) {
                    resultSubject.onNext(FcResultData(FcACKTypeInfo.OTA_ACK_TIMEOUT_ERROR))
                }else if(it !is FcOtaAckException) {
                    resultSubject.onNext(FcResultData(FcACKTypeInfo.OTA_UNKNOWN))
                }
            }
            ?: Completable.error(BleDisconnectedException())
    }

    /**
     * Replaces the shared subject, so subscribers of the old one receive no further results. Being
     * a BehaviorSubject, the new one replays its latest value to later subscribers.
     */
    fun resetResultSubject(): Observable<FcResultData> {
        resultSubject = BehaviorSubject.create()
        return resultSubject
    }

    /**
     * Ends the notification stream of a running transfer without sending anything to the device.
     */
    fun release() {
        Timber.tag(LOG_TAG).w("release")
        sender?.completeSubject?.onNext(Unit)
    }

    /**
     * 先发送拉取文件指令，再接收数据
     * @param fileName 拉取的文件名称
     * @param totalLength 拉取的文件总长度
     * */
    fun pullFile2(fileName: String, totalLength: Long): Observable<ByteArray> {
        // refreshConnection also replaces the OTA sender and disposes its previous disposable.
        refreshConnection()
        val connection = rxBleConnection
            ?: return Observable.error(BleDisconnectedException())
        // A new FilePuller is made per call, so its completeSubject ends only this pull.
        val puller = FilePuller(connection)
        return connection
            .discoverServices()
            .flatMap { it.getService(OTA_SERVICE_UUID) }
            .map { service ->
                val mWrite = service.getCharacteristic(WRITE_CHARACTERISTIC_UUID)
                    ?: throw BleCharacteristicNotFoundException(WRITE_CHARACTERISTIC_UUID)
                mWrite.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                return@map service.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID)
                    ?: throw BleCharacteristicNotFoundException(NOTIFY_CHARACTERISTIC_UUID)
            }
            .flatMapObservable { mNotify ->
                connection.setupNotification(mNotify, NotificationSetupMode.DEFAULT)
                    .flatMap { notify ->
                        puller.pullFile3(fileName, totalLength, notify)
                    }
                    .takeUntil(puller.completeSubject)
            }
    }


    companion object {
        const val LOG_TAG = "Fc#OtaManager==="
        /**
         * Both sendOtaFile and pullFile2 look up this service and its write and notify
         * characteristics.
         */
        val OTA_SERVICE_UUID: UUID = UUID.fromString("00009966-3c17-d293-8e48-14fe2e4da212")
        val WRITE_CHARACTERISTIC_UUID: UUID = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb")
        val NOTIFY_CHARACTERISTIC_UUID: UUID = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb")

        /**
         * Lives at companion level, so every OtaManager2 instance publishes to the same subject
         * until resetResultSubject replaces it.
         */
        private var resultSubject: BehaviorSubject<FcResultData> = BehaviorSubject.create()
    }
}
