/*
 * Receives a file from the connected device, stores it in a per-device cache file and copies it to
 * the destination once its size and CRC32 match the announced head. execute returns an Observable
 * that runs the whole exchange on an IO thread. It first subscribes to incoming packets, which go
 * into a bounded blocking queue, and to connection changes; then it sends the path request and
 * loops, polling the queue and handling head, data, end and abort packets. Data arrives in frames
 * of PACKAGE_COUNT packages of PACKAGE_SIZE bytes, and each full frame is acknowledged with the
 * byte count and the running CRC32. When the cache file already holds part of the data, its size
 * and CRC are reported back in the head response and receiving continues from that point.
 */
package com.pritezo.wearkit.prototb.internal.ability.ota

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.annotation.WorkerThread
import androidx.core.content.ContextCompat
import com.pritezo.wearkit.apis.exception.WKFileTransferException
import com.pritezo.wearkit.base.download.ProgressResult
import com.pritezo.wearkit.base.mapError
import com.pritezo.wearkit.base.toMD5
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.connection.ConnectionState
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._CommonResponse
import com.pritezo.wearkit.prototb.internal.pb._FileData
import com.pritezo.wearkit.prototb.internal.pb._FileDataResponse
import com.pritezo.wearkit.prototb.internal.pb._FileHead
import com.pritezo.wearkit.prototb.internal.pb._FileHeadResponse
import com.pritezo.wearkit.prototb.internal.pb._FilePath
import com.pritezo.wearkit.prototb.internal.sendPacketWithTimeout
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import timber.log.Timber

/**
 * srcPath must equal the path in the incoming head, or the transfer fails; dstFile receives the
 * finished copy.
 */
internal class OtaReceiver(
    private val connector: PbConnector,
    private val srcPath: String,
    private val dstFile: File,
) {

    companion object {
        private const val TAG = "Pb#OtaReceiver"

        /**
         * These two values are also advertised to the sender in every head response, so they fix
         * the frame layout on both sides.
         */
        private const val PACKAGE_SIZE = 960
        private const val PACKAGE_COUNT = 20
        /**
         * 960 * 20 = 19200 bytes; after each full frame the receiver sends an acknowledgement.
         */
        private const val FRAME_SIZE = PACKAGE_SIZE * PACKAGE_COUNT

        @WorkerThread
        fun copyToDestination(context: Context, srcFile: RandomAccessFile, dstFile: File) {
            // Rewinds first because writes into the cache file leave its pointer past the start;
            // the file is then copied in 4096-byte chunks.
            srcFile.seek(0)

            // A null stream from the resolver becomes a WKFileTransferException with errorCode 3
            // instead of a silent skip.
            context.contentResolver.openOutputStream(Uri.fromFile(dstFile))?.use {
                val buffer = ByteArray(4096)
                var length: Int
                while (srcFile.read(buffer).also { length = it } != -1) {
                    it.write(buffer, 0, length)
                }
                it.flush()
            } ?: throw WKFileTransferException(errorCode = 3, message = "无法打开目标文件: $dstFile")
        }
    }

    private val context: Application = connector.application

    private val packetChannel = OtaPacketChannel(connector, false)

    fun execute(): Observable<ProgressResult<File>> {
        // The transfer subscribes the packet listener before it sends the path request, so no
        // packet or progress is missed. Reconnect is held off only after that request succeeds.
        return createTransferObservable().doFinally {
            ConnectionState.reconnectEnabled = true
        }
    }

    /**
     * runTransfer blocks for the whole transfer, so it runs on the IO scheduler; anything it
     * throws is turned into onError by Observable.create, and doOnNext logs each progress item.
     */
    private fun createTransferObservable(): Observable<ProgressResult<File>> =
        Observable.create<ProgressResult<File>> { emitter ->
            runTransfer(emitter)
        }.doOnNext(ReceiverProgressLogger).subscribeOn(Schedulers.io())

    @WorkerThread
    private fun runTransfer(emitter: ObservableEmitter<ProgressResult<File>>) {
        Timber.tag(TAG).i("receive file srcPath:$srcPath dstFile:$dstFile")

        //region Observe
        val receiveQueue = ArrayBlockingQueue<ProtocolPacket>(128, true)

        // Ten seconds is allowed for the first packet, before a head has opened the cache file;
        // afterwards each wait is 750 ms.
        val waitPacketTimeout = 10000L
        val secondaryTimeout = 750L
        // With ++count < 5, consecutive timeouts trigger at most four resend requests and the
        // fifth fails the transfer; the count resets only when a frame is acknowledged.
        val maxCheckCount = 5

        val disposePacket = packetChannel.receivePacket()
            .subscribe(PacketEnqueuer(receiveQueue))

        // startWithItem delivers the current state at once and distinctUntilChanged drops repeats,
        // so the listener sees only changes.
        val disposeState = packetChannel.observeConnected()
            .startWithItem(packetChannel.isConnected())
            .distinctUntilChanged()
            .subscribe(ConnectionStateListener(emitter))
        // Runs on downstream disposal and also after onComplete or onError, since the emitter
        // disposes itself then.
        emitter.setCancellable {
            disposePacket.dispose()
            disposeState.dispose()
        }
        //endregion

        val crc32 = CRC32()

        // Expected CRC from the head, checked against the whole file when the end packet arrives.
        var fileCrc32C = 0L
        var fileSize = 0
        // Count of bytes received in order from offset 0; every incoming data offset is checked
        // against it.
        var receiveSize = 0
        // Bytes written in the current frame; reaching FRAME_SIZE triggers an acknowledgement.
        var dataFrameSize = 0
        var receiverProgress = 0
        var receiverTimeoutCount = 0
        var receiverOffsetErrorCount = 0

        // Stays null until a head packet arrives; data and end packets before that are ignored.
        var randomAccessFile: RandomAccessFile? = null

        try {
            // The path request goes out only once the listeners above are in place.
            requestFilePath().materialize<Unit>().blockingGet().error?.let { throw it }
            ConnectionState.tempDisableReconnect(true)
            // A disposal while the request was out has already run doFinally, so reconnect is
            // restored again here.
            if (emitter.isDisposed) ConnectionState.reconnectEnabled = true
            // onComplete disposes the emitter, so the continue after a completed copy leaves this
            // loop.
            while (!emitter.isDisposed) {

                val responsePacket = receiveQueue.poll(
                    if (randomAccessFile == null) waitPacketTimeout else secondaryTimeout,
                    TimeUnit.MILLISECONDS
                )

                // A timeout before any head fails at once; after a head it asks for a resend from
                // receiveSize, as limited above.
                if (responsePacket == null) {
                    if (randomAccessFile != null) {
                        if (++receiverTimeoutCount < maxCheckCount) {
                            // Ask the sender to resend from the current position
                            sendDataResponse(1, receiveSize, crc32.value)
                            continue
                        }
                    }
                    throw WKFileTransferException(errorCode = 0)
                }

                val beforeProgress = receiverProgress

                // 37: file head, 38: file data, 39: transfer end, 40: transfer abort
                val key = responsePacket.key.toInt()
                when (key) {
                    37 -> {
                        val pb = _FileHead.parseFrom(responsePacket.data)
                        Timber.tag(TAG).i(pb.toString())

                        // A head for another path gets result 2 and fails with errorCode 10; a
                        // missing cache location gets result 1 and errorCode 3.
                        if (pb.path != srcPath) {
                            sendHeadResponse(2)
                            throw WKFileTransferException(errorCode = 10)
                        }

                        val cacheFile = resolveCacheFile(pb)
                        if (cacheFile == null) {
                            sendHeadResponse(1)
                            throw WKFileTransferException(errorCode = 3)
                        }

                        // A repeated head reuses the open file, so bytes already written are kept.
                        if (randomAccessFile == null) {
                            randomAccessFile = RandomAccessFile(cacheFile, "rw")
                        }

                        // The shared crc32 is handed in, and data packets then keep updating it
                        // from receiveSize onward.
                        val fileSizeCrc = OtaFileTransfer.computeFileCrc(randomAccessFile, crc32 = crc32)
                        if (fileSizeCrc.size.toInt() == pb.size && fileSizeCrc.crc == pb.crc32) {
                            // The cached file is already complete
                            sendHeadResponse(3)

                            copyToDestination(context, randomAccessFile, dstFile)
                            emitter.onNext(ProgressResult(100, dstFile))
                            emitter.onComplete()

                            dataFrameSize = 0
                            continue
                        }

                        // Reports the cached size and CRC so the sender can continue; e.g. 48000
                        // cached bytes of a 96000-byte file give progress 50.
                        sendHeadResponse(0, fileSizeCrc)
                        fileSize = pb.size
                        fileCrc32C = pb.crc32
                        receiveSize = fileSizeCrc.size.toInt()
                        receiverProgress = (receiveSize.toFloat() / fileSize * 100).toInt()
                        emitter.onNext(ProgressResult(receiverProgress))
                        dataFrameSize = 0
                    }

                    38 -> {
                        if (randomAccessFile == null) {
                            continue
                        }

                        val fileData = _FileData.parseFrom(responsePacket.data)

                        Timber.tag(TAG).i("_FileData[ offset:${fileData.offset} size:${fileData.data.size()} ] , receiveSize:$receiveSize dataFrameSize:$dataFrameSize")

                        val size = fileData.data.size()
                        if (size == 0) {
                            Timber.tag(TAG).w("receive error:none")
                            continue
                        }

                        //判断重复的包
                        if (dataFrameSize == FRAME_SIZE && fileData.offset < receiveSize) {
                            Timber.tag(TAG).w("receive error:duplicate")
                            if (receiveSize - fileData.offset == PACKAGE_SIZE) {
                                sendDataResponse(0, receiveSize, crc32.value)
                            }
                            continue
                        }

                        // correctNumber is where the current frame starts; e.g. receiveSize 40000
                        // with dataFrameSize 1600 gives 38400 and nowFrameLength 57600.
                        var correctNumber = receiveSize - dataFrameSize
                        val nowFrameLength = FRAME_SIZE + correctNumber

                        // More than 100 mismatches without an acknowledgement in between fail the
                        // transfer. Only offset 0 (restart) or the start of the current frame
                        // (frame resent) is accepted; any other offset asks for a resend.
                        if (fileData.offset != receiveSize) {

                            if (++receiverOffsetErrorCount > 100) {
                                throw WKFileTransferException(errorCode = 0)
                            }

                            if (fileData.offset != 0 && fileData.offset != correctNumber) {
                                Timber.tag(TAG).w("receive error:offset")
                                sendDataResponse(1, receiveSize, crc32.value)
                                continue
                            }

                            // Offset 0 clears the CRC; a frame restart recomputes it over the
                            // file's first correctNumber bytes, so the running CRC again matches
                            // receiveSize.
                            if (fileData.offset == 0) {
                                correctNumber = 0
                                crc32.reset()
                            } else {
                                OtaFileTransfer.computeFileCrc(randomAccessFile, correctNumber, crc32)
                            }
                            receiveSize = correctNumber
                            dataFrameSize = 0
                        }

                        // When a frame is full, nowFrameLength equals receiveSize, so a package at
                        // that offset begins a new frame and the count starts again from zero.
                        if (dataFrameSize == FRAME_SIZE && fileData.offset == nowFrameLength) {
                            dataFrameSize = 0
                        }

                        // Writes at the offset the packet gives, overwriting bytes a resent frame
                        // already stored.
                        randomAccessFile.seek(fileData.offset.toLong())

                        val bytes = fileData.data.toByteArray()
                        randomAccessFile.write(bytes)

                        dataFrameSize += bytes.size
                        receiveSize += bytes.size

                        crc32.update(bytes)

                        // The end of the file is acknowledged too, even when the last frame is
                        // short; acknowledging also clears both error counters.
                        if (dataFrameSize == FRAME_SIZE || receiveSize == fileSize) {
                            sendDataResponse(0, receiveSize, crc32.value)

                            receiverTimeoutCount = 0
                            receiverOffsetErrorCount = 0
                        }

                        // Progress is emitted only when the integer percentage changes.
                        receiverProgress = (receiveSize.toFloat() / fileSize * 100).toInt()
                        if (beforeProgress != receiverProgress) {
                            emitter.onNext(ProgressResult(receiverProgress))
                        }
                    }

                    39 -> {
                        if (randomAccessFile == null) {
                            continue
                        }

                        // Computes a fresh CRC over the whole file instead of using the running
                        // value, then compares size and CRC with the head.
                        val fileSizeCrc = OtaFileTransfer.computeFileCrc(randomAccessFile)
                        Timber.tag(TAG).i("resultFile[ crc32:${fileSizeCrc.crc} size:${fileSizeCrc.size} ]")

                        //check
                        val success = fileSizeCrc.size.toInt() == fileSize && fileSizeCrc.crc == fileCrc32C

                        // Replies with result 0 on a match and 1 otherwise, before copying or
                        // failing.
                        sendEndOrAbortResponse(true, success)

                        if (success) {
                            copyToDestination(context, randomAccessFile, dstFile)
                            emitter.onNext(ProgressResult(100, dstFile))
                            emitter.onComplete()
                        } else {
                            throw WKFileTransferException(errorCode = 0, message = "File size/content mismatch")
                        }
                    }

                    40 -> {
                        // An abort before any head is ignored; after one, it is answered with
                        // result 0 and fails with errorCode 8.
                        if (randomAccessFile != null) {
                            sendEndOrAbortResponse(false, true)

                            throw WKFileTransferException(errorCode = 8, message = "Transfer aborted")
                        }
                    }

                    else -> {
                        Timber.tag(TAG).w("Unknown packet key: $key")
                    }
                }
            }
        } catch (e: Exception) {
            Timber.tag(TAG).w(e)
            // Exceptions of other types are wrapped with errorCode 0 and kept as the cause, so
            // subscribers see one exception type.
            throw e as? WKFileTransferException ?: WKFileTransferException(errorCode = 0, cause = e)
        } finally {
            // Closing errors are swallowed so they cannot replace the exception already being
            // thrown.
            runCatching {
                randomAccessFile?.close()
            }
        }
    }

    /**
     * Returns null when no device address is known or the first external cache directory is
     * missing and cannot be created.
     */
    private fun resolveCacheFile(head: _FileHead): File? {
        val address = connector.connector.device?.address ?: return null
        val cacheDir = ContextCompat.getExternalCacheDirs(context).firstOrNull()
        if (cacheDir == null || (!cacheDir.exists() && !cacheDir.mkdirs())) {
            return null
        }
        // The name is the MD5 of address plus path, followed by size and CRC, e.g.
        // "<md5>_96000_12345", so a file announced with another size or CRC gets a new cache file
        // instead of resuming stale bytes.
        val md5File = "${"$address${head.path}".toMD5()}_${head.size}_${head.crc32}"
        return File(cacheDir, md5File)
    }

    /**
     * As used above, callers pass 0 to acknowledge receipt up to dataSize and 1 to ask for a
     * resend from dataSize.
     */
    private fun sendDataResponse(result: Int, dataSize: Int, crc32: Long) {
        val packet = _FileDataResponse.newBuilder()
            .setResult(result)
            .setFileSize(dataSize)
            .setFileCrc32(crc32)
            .build()
        Timber.tag(TAG).i("dataResponse:%s", packet.toString())

        val protocolPacket = ProtocolPacket(
            6,
            38,
            packet.toByteArray()
        )
        packetChannel.sendPacket(protocolPacket)
    }

    private fun sendEndOrAbortResponse(end: Boolean, result: Boolean) {
        // The reply uses the same key as the packet it answers; result is 0 for true and 1 for
        // false.
        val responseKey = (if (end) 39 else 40).toByte()
        val packet = _CommonResponse.newBuilder()
            .setResult(if (result) 0 else 1)
            .build()
        if (end) {
            Timber.tag(TAG).i("endResponse:%s", packet.toString())
        } else {
            Timber.tag(TAG).i("abortResponse:%s", packet.toString())
        }

        val protocolPacket = ProtocolPacket(
            6,
            responseKey,
            packet.toByteArray()
        )
        packetChannel.sendPacket(protocolPacket)
    }

    /**
     * Without fileSizeCrc, the old size and CRC are sent as 0; the package layout is always
     * included.
     */
    private fun sendHeadResponse(result: Int, fileSizeCrc: OtaFileTransfer.FileSizeCrc? = null) {
        val packet = _FileHeadResponse.newBuilder()
            .setResult(result)
            .setOldSize(fileSizeCrc?.size?.toInt() ?: 0)
            .setOldCrc32(fileSizeCrc?.crc ?: 0L)
            .setPackageSize(PACKAGE_SIZE)
            .setPackageCount(PACKAGE_COUNT)
            .build()
        Timber.tag(TAG).i("headResponse:%s", packet.toString())

        val protocolPacket = ProtocolPacket(
            6,
            37,
            packet.toByteArray()
        )
        packetChannel.sendPacket(protocolPacket)
    }

    private fun requestFilePath(): Completable {
        return sendFilePath().mapError(ReceiverErrorMapper)
    }

    /**
     * Unlike the responses above, which are sent through packetChannel without waiting, this
     * request goes through sendPacketWithTimeout and completes or fails as a Completable.
     */
    private fun sendFilePath(): Completable {
        val packet = _FilePath.newBuilder().setPath(srcPath).build()
        return connector.sendPacketWithTimeout(
            ProtocolPacket(
                6,
                54,
                packet.toByteArray()
            )
        )
    }

    /**
     * add throws once the queue is full; the exception is logged and the packet is dropped, so the
     * receive subscription keeps running.
     */
    private class PacketEnqueuer(private val queue: ArrayBlockingQueue<ProtocolPacket>) : Consumer<ProtocolPacket> {
        override fun accept(packet: ProtocolPacket) {
            try {
                queue.add(packet)
            } catch (e: Exception) {
                Timber.tag(TAG).w(e)
            }
        }
    }
}
