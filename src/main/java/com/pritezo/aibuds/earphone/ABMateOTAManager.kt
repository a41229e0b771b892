package com.pritezo.aibuds.earphone

import com.galvozo.devicemanager.DeviceCommManager
import com.galvozo.devicemanager.cmd.Request
import timber.log.Timber
import java.io.File

/**
 * Upgrades the earphone's firmware over the device link: the device is told the file's size and
 * version, then takes the file in blocks that fit its packet size, each sent once it took the one
 * before, and at last is asked to check and apply it. Progress goes to the progress event in
 * percent (100 once applied); a refusal goes to the error event with the device's status, or with
 * one of the codes below.
 */
class ABMateOTAManager {

    private var manager: ABMateManager? = null
    private var progressEvent: ((Int) -> Unit)? = null
    private var otaErrorEvent: ((Int) -> Unit)? = null

    /** The running upgrade; answers to an earlier or released one are ignored. */
    @Volatile
    private var session: Any? = null

    fun init(manager: ABMateManager?) {
        this.manager = manager
    }

    fun setProgressEvent(event: ((Int) -> Unit)?) {
        progressEvent = event
    }

    fun setOtaErrorEvent(event: ((Int) -> Unit)?) {
        otaErrorEvent = event
    }

    fun startOta(path: String, version: String) {
        val comm = manager?.repository?.deviceCommManager
        if (comm == null) {
            otaErrorEvent?.invoke(ERROR_NOT_READY)
            return
        }
        val data = runCatching { File(path).readBytes() }.getOrNull()
        if (data == null || data.isEmpty()) {
            otaErrorEvent?.invoke(ERROR_FILE)
            return
        }
        val current = Any()
        session = current
        Timber.tag(TAG).i("start ota size:%d version:%s", data.size, version)
        val start = FotaRequest(CMD_START, data.size.le() + version.toByteArray())
        comm.sendRequest(start, step(current) { sendBlock(comm, current, data, 0) })
    }

    /** Stops the running upgrade; the device is left to drop what it took. */
    fun release() {
        session = null
    }

    private fun sendBlock(comm: DeviceCommManager, current: Any, data: ByteArray, offset: Int) {
        if (offset >= data.size) {
            comm.sendRequest(FotaRequest(CMD_END, ByteArray(0)), step(current) { progressEvent?.invoke(100) })
            return
        }
        val blockSize = (comm.maxPacketSize - DeviceCommManager.HEADER_SIZE - 4).coerceAtLeast(MIN_BLOCK_SIZE)
        val end = minOf(data.size, offset + blockSize)
        val block = FotaRequest(CMD_DATA, offset.le() + data.copyOfRange(offset, end))
        comm.sendRequest(block, step(current) {
            // The last block reports 99: 100 waits for the device to apply the file.
            progressEvent?.invoke((end * 100L / data.size).toInt().coerceAtMost(99))
            sendBlock(comm, current, data, end)
        })
    }

    /** Goes on when the device took the request, else reports its status (or a timeout). */
    private fun step(current: Any, next: () -> Unit) = object : DeviceCommManager.RequestCallback {
        override fun onComplete(request: Request, result: Any?) {
            if (session !== current) return
            if (result == 0) {
                next()
            } else {
                session = null
                otaErrorEvent?.invoke(result as? Int ?: ERROR_REFUSED)
            }
        }

        override fun onTimeout(request: Request) {
            if (session !== current) return
            session = null
            otaErrorEvent?.invoke(ERROR_TIMEOUT)
        }
    }

    private fun Int.le() = byteArrayOf(toByte(), (this shr 8).toByte(), (this shr 16).toByte(), (this shr 24).toByte())

    /** The upgrade's requests: start (size, version), data (offset, block) and end. */
    private class FotaRequest(command: Byte, private val payload: ByteArray) : Request(command) {
        override fun getPayload(): ByteArray = payload
    }

    companion object {
        private const val TAG = "AbMate#Ota"
        const val CMD_START: Byte = 0x40
        const val CMD_DATA: Byte = 0x41
        const val CMD_END: Byte = 0x42
        private const val MIN_BLOCK_SIZE = 16

        const val ERROR_NOT_READY = 1001
        const val ERROR_FILE = 1002
        const val ERROR_TIMEOUT = 1003
        const val ERROR_REFUSED = 1004
    }
}
