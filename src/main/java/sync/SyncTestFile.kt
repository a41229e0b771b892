/*
 * Downloads a test file from a watch in chunks and reports progress through an Rx stream.
 * Subscribing to startSync stores the emitter and sends a start request. The start reply, handled
 * by handleReply, supplies the length and name, clears the target file and asks for the first
 * chunk. Each chunk reply appends data and either asks for the next chunk or emits SUCCESS and
 * completes. The start reply must arrive before any chunk reply, because chunk handling reads the
 * lateinit wmTransferState. handleFileList separately publishes device file ids on
 * observeFileNotify.
 */
package sync

import com.base.sdk.exception.WmTransferError
import com.base.sdk.exception.WmTransferException
import com.base.sdk.port.AbWmSyncTestFile
import com.base.sdk.port.State
import com.base.sdk.port.WmTransferState
import com.dornerex.sdk.SJUniWatch
import com.dornerex.sdk.entity.DataFormat
import com.dornerex.sdk.entity.NodeData
import com.dornerex.sdk.entity.PayloadPackage
import com.dornerex.sdk.utils.FileUtils
import com.dornerex.sdk.utils.log.FilePathManager
import app.constants.CommandBuilder
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.subjects.PublishSubject
import java.io.File
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

class SyncTestFile(sjUniWatch: SJUniWatch) : AbWmSyncTestFile() {

    val watch: SJUniWatch = sjUniWatch
    /**
     * Null until startSync is subscribed; replies handled before then update the fields but report
     * nothing.
     */
    private var emitter: ObservableEmitter<WmTransferState>? = null
    private val tag: String = "SJSyncTestFile"
    /**
     * startSync truncates the Int id to a Byte, so 300 becomes 44.
     */
    private var fileId: Byte = 0
    private var totalLength = 0
    /**
     * Bytes received so far, which is also the offset asked for in the next read request.
     */
    private var offset = 0
    lateinit var wmTransferState: WmTransferState
    private var fileName: String = ""
    private val commandCode = 460

    // 文件列表订阅
    private var subject: PublishSubject<ByteArray> = PublishSubject.create()
    /**
     * Emits only when handleFileList sees a matching file-list URN.
     */
    override var observeFileNotify: Observable<ByteArray> = subject

    // 文件路径
    private var filePath: String = ""

    /**
     * Nothing is sent until subscription, and every new subscriber sends another start packet and
     * replaces the stored emitter.
     */
    override fun startSync(fileId: Int): Observable<WmTransferState> {
        this.fileId = fileId.toByte()

        val publisher = Observable.create<WmTransferState> { emitter: ObservableEmitter<WmTransferState> ->
            this.emitter = emitter
            watch.sendExecuteNodeCmdList(buildStartPacket(fileId.toByte()))
        }

        return publisher
    }

    /**
     * array() returns the whole one-byte backing array whatever flip did, so the payload is
     * exactly the file id.
     */
    private fun buildStartPacket(fileId: Byte): PayloadPackage {
        val payloadPackage = PayloadPackage()

        val byteCount = Byte.SIZE_BYTES
        val payload = ByteBuffer.allocate(byteCount)
        payload.order(ByteOrder.LITTLE_ENDIAN)
        payload.put(fileId)
        (payload as Buffer).flip()

        val data = payload.array()

        // The last character '0' matches the urn[3] test for the start reply in handleReply.
        val commandCode = CommandBuilder.packFourBytes('9'.code.toByte(), '0'.code.toByte(), '0'.code.toByte(), '0'.code.toByte())
        payloadPackage.putData(commandCode, data)

        return payloadPackage
    }

    /**
     * Builds a 9-byte little-endian payload: file id, offset, commandCode. For id 3 and offset 512
     * this gives 03 00 02 00 00 CC 01 00 00.
     */
    private fun buildReadPacket(fileId: Byte, offset: Int, commandCode: Int): PayloadPackage {
        val payloadPackage = PayloadPackage()

        val byteCount = Byte.SIZE_BYTES + Int.SIZE_BYTES + Int.SIZE_BYTES
        val payload = ByteBuffer.allocate(byteCount)
        payload.order(ByteOrder.LITTLE_ENDIAN)
        payload.put(fileId)
        payload.putInt(offset)
        payload.putInt(commandCode)
        (payload as Buffer).flip()

        val data = payload.array()

        val commandCodeValue = CommandBuilder.packFourBytes('9'.code.toByte(), '0'.code.toByte(), '0'.code.toByte(), '1'.code.toByte())
        payloadPackage.putData(commandCodeValue, data)

        return payloadPackage
    }

    /**
     * Dispatches on urn[3]: '0' is the start reply and '1' a chunk reply; any other value is
     * ignored.
     */
    fun handleReply(nodeData: NodeData) {
        if (nodeData.urn[3] == '0'.code.toByte()) {
            val payload = ByteBuffer.wrap(nodeData.data).order(ByteOrder.LITTLE_ENDIAN)
            val errorCode = payload.get()
            // The offset is reset even when the device refuses, so the next transfer starts at
            // zero.
            offset = 0
            if (errorCode == 0.toByte()) {
                totalLength = payload.getInt()

                // The name is whatever follows the 1-byte code and the 4-byte length. A dataLen
                // below 5 makes the array size negative and throws, and one above the real data
                // size underflows the buffer.
                val restLength = nodeData.dataLen - 5
                val rest = ByteArray(restLength)
                payload.get(rest)
                // Drops every zero byte, not only trailing padding, then decodes with the platform
                // default charset.
                fileName = String(rest.filter { it != 0.toByte() }.toByteArray())

                val logDir = FilePathManager.getInstance().deviceSyncDataLogPath
                filePath = "$logDir/$fileName"
                // Rejects names that resolve outside logDir or to logDir itself, such as "../x" or
                // an empty name.
                if (!isInsideDir(logDir, filePath)) {
                    watch.wmLog.logD(tag, "invalid file name:$fileName")
                    filePath = ""
                    emitter?.onError(WmTransferException(WmTransferError.ERROR_OTHER, "Invalid Sync Test File Name!"))
                    return
                }
                val syncFile = File(filePath)
                // Chunks are only ever appended, so any existing file is passed to
                // createFileByDeleteOldFile before the first read.
                if (syncFile.exists()) {
                    FileUtils.createFileByDeleteOldFile(syncFile)
                }

                watch.sendReadNodeCmdList(buildReadPacket(fileId, offset, this.commandCode))

                watch.wmLog.logD(tag, "fileId:$fileId mFileName:$fileName mFileTotalLen:${totalLength}")

                wmTransferState = WmTransferState(totalLength)
                wmTransferState.state = State.PRE_TRANSFER

                // 通知已有发送状态
                emitter?.onNext(wmTransferState)

            } else {
                val wmTransferError =
                    if (errorCode == 1.toByte()) {
                        WmTransferError.ERROR_OTHER
                    } else {
                        WmTransferError.ERROR_BUSY
                    }
                watch.wmLog.logD(tag, "error:$wmTransferError ")
                emitter?.onError(WmTransferException(wmTransferError, "Not Allow Sync Test File!"))
            }
        } else if (nodeData.urn[3] == '1'.code.toByte()) {
            // Chunk layout: 4-byte offset, 2-byte length, then the data. Payloads of 2 to 5 bytes
            // pass this check but underflow when read.
            if (nodeData.dataFmt == DataFormat.FMT_BIN && nodeData.data.size > 1) {
                val payload = ByteBuffer.wrap(nodeData.data).order(ByteOrder.LITTLE_ENDIAN)

                val fileOffset = payload.getInt()

                // The mask keeps the length unsigned, so 0xFFFF reads as 65535, not -1.
                val fileLen = payload.getShort().toInt() and 0xffff

                val fileData = ByteArray(fileLen)
                payload.get(fileData)

                offset += fileLen

                watch.wmLog.logE(tag, "fileId:$fileId mFileTotalLen:${totalLength} mFileName:${fileName} mFileOffset:$offset fileOffset:$fileOffset fileLen:$fileLen")

                FileUtils.appendFile(filePath, fileData)

                // 传输成功
                if (fileLen + fileOffset >= totalLength) {
                    val file = File(filePath)

                    wmTransferState.state = State.SUCCESS
                    wmTransferState.sendingFile = file
                    wmTransferState.progress = 100

                    // 通知已有发送状态
                    emitter?.onNext(wmTransferState)
                    // 通知发送成功
                    emitter?.onComplete()
                } else {
                    wmTransferState.state = State.TRANSFERRING
                    // Progress uses the chunk's start offset with integer division, so offset 512
                    // of 1000 reports 51.
                    wmTransferState.progress = fileOffset * 100 / totalLength

                    watch.sendReadNodeCmdList(buildReadPacket(fileId, offset, commandCode))

                    // 通知已有发送状态
                    emitter?.onNext(wmTransferState)
                }

                watch.wmLog.logD(tag, "Sync Test File TransferState:$wmTransferState")
            } else if (nodeData.dataFmt == DataFormat.FMT_ERRCODE) {
                // Only the first data byte is reported, and it goes out as a plain
                // RuntimeException.
                watch.wmLog.logD(tag, "Sync Test File Error:${nodeData.dataFmt}=${nodeData.data[0]}")
                emitter?.onError(RuntimeException("Sync Test File Error:${nodeData.data[0]}"))
            }

        }
    }

    /**
     * canonicalFile resolves ".." segments. Path.startsWith compares whole name components, so
     * "/logs2/x" is not inside "/logs".
     */
    private fun isInsideDir(dir: String, path: String): Boolean {
        val base = File("$dir/").canonicalFile.toPath()
        val target = File(path).canonicalFile.toPath()
        return target != base && target.startsWith(base)
    }

    fun handleFileList(nodeData: NodeData) {
        // urn[0] is not checked; any URN ending in "002" is treated as a file list.
        if (nodeData.urn[1] == '0'.code.toByte() && nodeData.urn[2] == '0'.code.toByte() && nodeData.urn[3] == '2'.code.toByte()) {
            val payload = ByteBuffer.wrap(nodeData.data).order(ByteOrder.LITTLE_ENDIAN)
            // The count is one unsigned byte (0–255), followed by that many id bytes, and
            // subscribers receive them before anything is logged.
            val fileCount = payload.get().toInt() and 0xff

            val fileIds = ByteArray(fileCount)
            for (i in 0..<fileCount) {
                fileIds[i] = payload.get()
            }

            subject.onNext(fileIds)

            watch.wmLog.logD(tag, "fileCnt:${fileCount}}")

            for (i in 0..<fileCount) {
                val fileId = fileIds[i]
                watch.wmLog.logD(tag, "fileId:${fileId}")

            }
        }

    }
}
