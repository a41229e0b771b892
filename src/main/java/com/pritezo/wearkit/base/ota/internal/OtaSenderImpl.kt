/*
 * Writes a file to a device through OtaIoAdapter as a chain of acknowledged commands: registration
 * with the file type, the header block unless the device can resume, the body block by block, and
 * then an end command. The public methods only produce the bytes and the parsed header, and
 * sendPrepared runs the shared flow. sendAndAwaitAck sends each command and waits on ackCondition,
 * while handleReceivedPacket records the reply and signals, so each command must be answered
 * before the next one goes out.
 */
package com.pritezo.wearkit.base.ota.internal

import android.content.Context
import android.net.Uri
import com.pritezo.wearkit.base.ota.OtaException
import com.pritezo.wearkit.base.ota.OtaFileType
import com.pritezo.wearkit.base.ota.OtaIoAdapter
import com.pritezo.wearkit.base.ota.OtaSender
import com.pritezo.wearkit.base.ota.internal.cmd.OtaCmdHeader
import com.pritezo.wearkit.base.ota.internal.cmd.OtaStartAck
import com.pritezo.wearkit.base.ota.internal.file.OtaFileBuilder
import com.pritezo.wearkit.base.ota.internal.file.OtaFileHeader
import com.pritezo.wearkit.base.utils.BytesUtil
import com.pritezo.wearkit.base.utils.CRCUtil
import com.pritezo.wearkit.base.utils.isHarmonyOS5
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.min
import timber.log.Timber

internal class OtaSenderImpl(
    private val context: Context,
    private val ioAdapter: OtaIoAdapter
) : OtaSender {

    companion object {
        private const val TAG = "OTASender"

        fun initStatics() {
        }

        fun resetStatics() {
        }
    }

    /**
     * Lets the sending loop poll for cancellation. sendPrepared backs it with emitter.isDisposed,
     * which turns true once the subscriber disposes or the emitter terminates.
     */
    fun interface ReleaseCheck {
        fun isReleased(): Boolean
    }

    /**
     * Read once per instance; it adds a 1 ms sleep after each chunk of a split command.
     */
    private val isHarmonyOs = isHarmonyOS5()

    /**
     * Holds the command just sent. A reply is accepted only when its cmd equals this value plus
     * 128, so command 3 expects 0x83.
     */
    private var pendingCmd = 0 // 期待的响应cmd
    /**
     * Only the registration reply fills this, and sendPrepared reads it right after
     * sendSimpleCommand returns.
     */
    private var lastResponse: Any? = null // 缓存的响应结果

    private val lock = ReentrantLock(true)
    private val ackCondition: Condition = lock.newCondition()

    /**
     * Any other value is a device status, which becomes an error through
     * OtaException.fromAckError.
     */
    private var ackStatus: Int = 128 // 0=成功 22=重发 128=未收到响应

    /**
     * 统一处理设备回来的数据包。
     */
    private fun handleReceivedPacket(bs: ByteArray) {
        val header = OtaCmdHeader.decode(bs)
        if (header == null) {
            Timber.tag(TAG).w("receive error cmd:%s", BytesUtil.bytes2HexStr(bs))
            return
        }
        // If the reply arrives on another thread, it blocks here until the sender releases the
        // lock inside await.
        lock.withLock {
            try {
                // The status is the first byte after the header; a reply with no body yields 128,
                // the same as no response.
                val status = if (header.len > 0) bs[OtaCmdHeader.HEADER_SIZE].toUByte().toInt() else 128
                when (header.cmd) {
                    // This branch is checked first and never signals, so the sender waits out its
                    // full 10-second timeout before it acts on the code.
                    0xA0 -> { // status为0时记为22(重发)，不唤醒等待
                        ackStatus = if (status == 0) 22 else status
                    }
                    pendingCmd + 128 -> {
                        when (header.cmd) {
                            0x81 -> {
                                val ack = OtaStartAck.decode(bs, OtaCmdHeader.HEADER_SIZE)
                                // When OtaStartAck decodes, the status byte is ignored. When it
                                // does not, lastResponse stays null, and sendPrepared then fails
                                // with ERROR_UNKNOWN even if the byte was 0.
                                ackStatus = if (ack != null) 0 else status // 有ACK体=成功
                                lastResponse = ack
                                Timber.tag(TAG).i("OtaCmdStartAck:%s", ack.toString())
                            }
                            // For any other cmd equal to pendingCmd + 128, the method returns
                            // without signalling.
                            0x82, 0x83, 0x84, 0x85 -> ackStatus = status
                            else -> return
                        }
                        ackCondition.signal()
                    }
                    else -> {
                        Timber.tag(TAG).w("receive unknown ack")
                    }
                }
            } catch (e: Exception) {
                Timber.tag(TAG).w(e)
            }
        }
    }

    private fun sendPacket(bs: ByteArray) {
        try {
            ioAdapter.sendPacket(bs)
        } catch (e: Exception) {
            if (!ioAdapter.state) throw OtaException(OtaException.ERROR_DISCONNECTED)
            throw e
        }
    }

    private fun readUriBytes(uri: Uri): ByteArray {
        val inputStream = context.contentResolver.openInputStream(uri)
        return if (inputStream != null) inputStream.use { it.readBytes() }
        else throw OtaException(OtaException.ERROR_READ_FILE)
    }

    /**
     * 发送一条OTA命令并等待设备ACK。
     * 数据体(payload)若超过 packetSize 会自动分包发送。
     * @param releaseCheck 每个步骤前检查订阅是否已取消
     * @throws OtaException 发送失败/超时/设备返回错误
     */
    private fun sendCommand(cmd: Int, offset: Int, data: ByteArray?, packetSize: Int, releaseCheck: ReleaseCheck) {
        var crc = 0
        var len = 0
        if (data != null && data.isNotEmpty()) {
            crc = CRCUtil.calcCrc16(data)
            len = data.size
        }
        val header = OtaCmdHeader(cmd = cmd, offset = offset, crc = crc, len = len)
        sendAndAwaitAck(header, data, packetSize, releaseCheck)
    }

    /**
     * 发送一段已组好的命令字节并等待设备ACK（含分包与重发）。
     * 超过 packetSize 的命令自动分包发送；isHarmonyOS时分包间加1ms延迟。
     * @param header  命令头（cmd/offset/crc/len 用于 pendingCmd 与重试）
     * @param data    内容体，为 null 表示无内容体
     */
    private fun sendAndAwaitAck(header: OtaCmdHeader, data: ByteArray?, packetSize: Int, releaseCheck: ReleaseCheck) {
        // The header length must equal the body size, with a null body counted as 0; otherwise the
        // method throws before anything is sent.
        if (header.len != (data?.size ?: 0)) throw IllegalArgumentException()

        lock.withLock {
            // Only a resend request (22) leads to another attempt. Success, a device error, or a
            // timeout that leaves 128 ends the loop, so at most three sends happen.
            for (i in 0 until 3) {
                if (releaseCheck.isReleased()) break  // 取消：不再重试
                pendingCmd = header.cmd
                ackStatus = 128
                lastResponse = null

                val bytes = if (data == null) header.encode() else BytesUtil.merge(header.encode(), data)

                // Example: 530 encoded bytes with a packetSize of 244 go out as chunks of 244, 244
                // and 42. A packetSize of 0 never splits.
                if (packetSize > 0 && bytes.size > packetSize) {
                    var start = 0
                    while (start < bytes.size) {
                        val end = min(start + packetSize, bytes.size)
                        val chunk = bytes.copyOfRange(start, end)
                        throwIfReleased(releaseCheck)
                        sendPacket(chunk)
                        throwIfReleased(releaseCheck)
                        if (isHarmonyOs) Thread.sleep(1)
                        start = end
                    }
                } else {
                    throwIfReleased(releaseCheck)
                    sendPacket(bytes)
                }

                throwIfReleased(releaseCheck)
                // The lock is released while waiting. A signal, disposeAll or the timeout wakes
                // the thread, and ackStatus then decides what happens.
                ackCondition.await(10L, TimeUnit.SECONDS)
                if (ackStatus != 22) break
            }

            throwIfReleased(releaseCheck)

            val status = ackStatus
            if (status == 0) return
            throw OtaException.fromAckError(status)
        }
    }

    /**
     * 若订阅已取消则抛OtaException(4)。
     * @param releaseCheck 释放检查回调
     */
    private fun throwIfReleased(releaseCheck: ReleaseCheck) {
        if (releaseCheck.isReleased()) throw OtaException(OtaException.ERROR_CANCELLED)
    }

    /**
     * 发送一条无内容体的单字节命令（如文件类型注册命令）并等待ACK。
     * @param value 单字节的命令参数
     */
    private fun sendSimpleCommand(value: Int, releaseCheck: ReleaseCheck) {
        val header = OtaCmdHeader(cmd = 0x01)
        header.reserved[0] = value.toByte()
        sendAndAwaitAck(header, null, 0, releaseCheck)
    }

    // region 公共发送流程

    /**
     * 公共发送流程（注册 → 头 → 文件体 → 完成）。
     * 调用方通过 [prepare] 返回 文件字节 与 文件头，其余流程一致。
     *
     * @param prepare 返回 Pair(整份已封装文件字节, 解析好的文件头)
     */
    private fun sendPrepared(prepare: () -> Pair<ByteArray, OtaFileHeader>): Observable<Int> {
        // Each subscription runs the whole flow from registration onward on an io thread, because
        // every command blocks until it is acknowledged or times out.
        return Observable.create<Int> { emitter ->
            val releaseCheck = ReleaseCheck { emitter.isDisposed }
            // Subscribed here, before anything is sent, so no ack is missed.
            val disposePacket = ioAdapter.receivePacket()
                .subscribe { handleReceivedPacket(it) }
            // Because the stream starts with the current state, an adapter that is already
            // disconnected fails the transfer at once.
            val disposeState = ioAdapter.observeState()
                .startWithItem(ioAdapter.state)
                .distinctUntilChanged()
                .subscribe { if (!it) emitter.tryOnError(OtaException(OtaException.ERROR_DISCONNECTED)) }
            // Runs on dispose and after the emitter terminates, so both subscriptions end and a
            // blocked sender is woken.
            emitter.setCancellable { disposeAll(disposePacket, disposeState) }
            emitter.onNext(0)
            try {
                val (bs, header) = prepare()

                Timber.tag(TAG).i("send start")
                sendSimpleCommand(header.getFileType(), releaseCheck)
                val startAck = lastResponse as? OtaStartAck ?: throw OtaException(OtaException.ERROR_UNKNOWN)

                // 文件长度/CRC与设备记录不符或无续传偏移时，从头发送文件头
                var offset = startAck.resumeOffset
                // Example: if the device reports a matching length and CRC with offset 2048,
                // header sending is skipped and the blocks start at 2048. A zero offset or any
                // mismatch restarts at HEADER_BYTES_SIZE.
                if (header.allLength != startAck.fileLength || header.allCrc != startAck.fileCrc || offset == 0) {
                    Timber.tag(TAG).i("send header")
                    val headBlk = bs.copyOfRange(0, OtaFileHeader.HEADER_BYTES_SIZE)
                    sendCommand(2, 0, headBlk, startAck.packetSize, releaseCheck)
                    offset = OtaFileHeader.HEADER_BYTES_SIZE
                }

                // 按块发送文件体，每块等待ACK
                var lastProgress = 0
                while (offset < bs.size) {
                    // Progress is measured against allLength, capped at 99, and emitted only when
                    // the integer changes. Example: offset 250 of 1000 gives 25.
                    val progress = (offset.toFloat() / header.allLength * 100).toInt()
                    if (progress != lastProgress) {
                        emitter.onNext(progress.coerceAtMost(99))
                        lastProgress = progress
                    }
                    val blk = bs.copyOfRange(offset, min(offset + startAck.blockSize, bs.size))
                    Timber.tag(TAG).i("send data")
                    sendCommand(3, offset, blk, startAck.packetSize, releaseCheck)
                    offset += blk.size
                }

                emitter.onNext(100)

                // 结束信令
                Timber.tag(TAG).i("send end")
                sendCommand(4, 0, null, startAck.packetSize, releaseCheck)
                emitter.onComplete()
            } catch (e: Exception) {
                // tryOnError does nothing once the emitter is disposed, so a cancelled transfer
                // ends without a second error.
                emitter.tryOnError(e)
                return@create
            }
        }.doOnNext { Timber.tag(TAG).i("progress=%d", it) }
            .subscribeOn(Schedulers.io())
    }

    /**
     * 取消所有订阅并唤醒可能阻塞在ACK等待上的线程。
     * @param disposePacket 数据包订阅
     * @param disposeState  状态订阅
     */
    private fun disposeAll(disposePacket: Disposable, disposeState: Disposable) {
        disposePacket.dispose()
        disposeState.dispose()
        // tryLock does not block. If another thread holds the lock, no signal is sent, and a
        // waiting sender stops at its timeout through the release check.
        if (lock.tryLock()) try {
            ackCondition.signal()
        } finally {
            lock.unlock()
        }
    }

    // endregion

    /**
     * 读取[uri]指向的原始内容，按文件类型与名字封装文件头后发送。
     *
     * @param uri   文件Uri。
     * @param type  文件类型([OtaFileType])。
     * @param dstName 写入设备的文件名
     * @param dstIndex 写入设备的文件索引
     * @return ota进度(0-100)
     */
    override fun sendCustomFile(uri: Uri, @OtaFileType type: Int, dstName: String?, dstIndex: Int?): Observable<Int> {
        return sendPrepared {
            Timber.tag(TAG).i("sendCustomFile")
            // The raw content is packed with a header built from the type, the resolved name and
            // dstIndex, and decoding the packed bytes gives the header that the shared flow needs.
            val bs = readUriBytes(uri)
            val resolvedName = OtaFileBuilder.resolveFileName(context, uri, dstName)
            val packed = OtaFileBuilder.packContent(bs, type, resolvedName, dstIndex)
            val header = OtaFileHeader.decode(packed) ?: throw OtaException(OtaException.ERROR_FILE_FORMAT)
            packed to header
        }
    }

    /**
     * 发送一份[uri]指向的已封装OTA文件。
     * 给出[dstName]或[dstIndex]时更新文件项头。
     *
     * @param uri   已封装的OTA文件uri。
     * @param dstName 写入设备的名字，null或空=头里原样不改
     * @param dstIndex 写入设备的索引，null=头里原样不改
     * @return ota进度(0-100)
     */
    override fun sendOtaFile(uri: Uri, dstName: String?, dstIndex: Int?): Observable<Int> {
        return sendPrepared {
            Timber.tag(TAG).i("sendOtaFile")
            val bs = readUriBytes(uri)
            val header = OtaFileHeader.decode(bs) ?: throw OtaException(OtaException.ERROR_FILE_FORMAT)
            // An empty dstName together with a null dstIndex keeps the decoded header. Changing
            // either value requires the file to have at least one item.
            val customized = if (!dstName.isNullOrEmpty() || dstIndex != null) {
                if (header.items.isEmpty()) throw OtaException(OtaException.ERROR_FILE_FORMAT)
                OtaFileBuilder.updateItemHeader(bs, header, dstName, dstIndex)
            } else header
            bs to customized
        }
    }
}
