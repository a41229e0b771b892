// Stand-in for the glasses/watch vendor SDK's file transfer (SJUniWatch.wmTransferFile), not
// served. Packets of command type CMD_FILE, framed by app.constants.CommandBuilder: for each file
// the app sends its type, index, count and length (sub type 1), its name (2), its blocks with their
// offsets (3), and its end (5); the device answers each with its sub type and one status byte
// (0 go on, 1 busy, 2 low memory, 3 low power, 4 bad file). Sub type 8 cancels.
package com.dornerex.sdk

import app.constants.CommandBuilder
import com.base.sdk.exception.WmTransferError
import com.base.sdk.exception.WmTransferException
import com.base.sdk.port.FileType
import com.base.sdk.port.State
import com.base.sdk.port.WmTransferState
import com.dornerex.sdk.entity.MsgBean
import com.dornerex.sdk.entity.OtaCmdInfo
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import java.io.File

class WmTransferFile(private val watch: SJUniWatch) {
    private class Job(val type: FileType, val files: List<File>, val emitter: ObservableEmitter<WmTransferState>) {
        var index = 0
        var offset = 0
        var bytes = ByteArray(0)
        val total = files.sumOf { it.length() }.toInt()
        var sent = 0
        val state = WmTransferState(total)
    }

    @Volatile
    private var job: Job? = null

    /** Sends [files]; [size] is the length of the file that goes with them, unused here. */
    fun startTransfer(type: FileType, files: List<File>, size: Int = 0): Observable<WmTransferState> =
        Observable.create { emitter ->
            if (job != null) throw WmTransferException(WmTransferError.ERROR_BUSY, "a transfer is running")
            val next = Job(type, files, emitter)
            job = next
            emitter.setCancellable { if (job === next) job = null }
            emitter.onNext(next.state)
            startFile(next)
        }

    fun cancelTransfer() {
        if (job != null) {
            job = null
            watch.sendNoTimeOutMsg(CommandBuilder.buildCmdE08())
        }
    }

    private fun startFile(job: Job) {
        val file = job.files[job.index]
        job.bytes = file.readBytes()
        job.offset = 0
        watch.sendNoTimeOutMsg(CommandBuilder.buildOtaCmd(job.type.type.toByte(), job.index, job.files.size, job.bytes.size))
    }

    /** The device's answer to the running transfer. */
    fun onPacket(msg: MsgBean) {
        val job = job ?: return
        val status = if (msg.payload.isEmpty()) 4 else msg.payload[0].toInt()
        if (status != 0) {
            this.job = null
            val error = when (status) {
                1 -> WmTransferError.ERROR_BUSY
                2 -> WmTransferError.ERROR_LOW_MEMORY
                3 -> WmTransferError.ERROR_LOW_POWER
                4 -> WmTransferError.ERROR_FILE_EXCEPTION
                else -> WmTransferError.ERROR_OTHER
            }
            job.emitter.tryOnError(WmTransferException(error, "device status $status"))
            return
        }
        when (msg.cmdId.toInt()) {
            1 -> watch.sendNoTimeOutMsg(CommandBuilder.buildNamedCmd(job.bytes.size, job.files[job.index].name))
            2, 3 -> {
                if (msg.cmdId.toInt() == 3) {
                    job.sent += minOf(BLOCK, job.bytes.size - job.offset)
                    job.offset += BLOCK
                    job.state.state = State.TRANSFERRING
                    job.state.progress = if (job.total == 0) 100 else job.sent * 100 / job.total
                    job.emitter.onNext(job.state)
                }
                if (job.offset < job.bytes.size) {
                    val block = job.bytes.copyOfRange(job.offset, minOf(job.bytes.size, job.offset + BLOCK))
                    watch.sendNoTimeOutMsg(CommandBuilder.buildOtaChunk(job.offset / BLOCK, OtaCmdInfo(block, job.offset), 0))
                } else {
                    watch.sendNoTimeOutMsg(CommandBuilder.buildCmdE05())
                }
            }
            5 -> if (++job.index < job.files.size) startFile(job) else {
                this.job = null
                job.state.state = State.SUCCESS
                job.state.progress = 100
                job.state.sendingFile = job.files.last()
                job.emitter.onNext(job.state)
                job.emitter.onComplete()
            }
        }
    }

    private companion object {
        const val BLOCK = 1024
    }
}
