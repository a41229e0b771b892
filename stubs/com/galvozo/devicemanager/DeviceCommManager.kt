// Stand-in for the galvozo device manager's link layer (vendor SDK, not served). The earphone or
// glasses beneath it is played by whoever plays the device: each request leaves as one frame through
// commDelegate, and the device's frames come back through handleData. Frame layout (this stand-in's
// own): byte 0 = sequence << 4 | type, byte 1 = command, bytes 2-3 = payload length (little-endian),
// then the payload. A device-info answer carries entries of [info type][length][value].
package com.galvozo.devicemanager

import com.galvozo.devicemanager.cmd.Request
import com.galvozo.devicemanager.cmd.request.DeviceInfoRequest
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

open class DeviceCommManager {

    interface RequestCallback {
        fun onComplete(request: Request, result: Any?)
        fun onTimeout(request: Request)
    }

    interface DeviceResponseErrorHandler {
        fun onError(errorCode: Int)
    }

    /** Writes one frame to the device. */
    var commDelegate: ((ByteArray) -> Unit)? = null

    /** Hears the error code of every error answer. */
    var responseErrorHandler: ((Int) -> Unit)? = null

    /** The largest frame the device takes; it tells its own with a MAX_PACKET_SIZE notification. */
    var maxPacketSize: Int = DEFAULT_MAX_PACKET_SIZE

    var responseTimeoutMillis: Long = 5_000

    private class Pending(val request: Request, val callback: RequestCallback?) {
        var timeout: ScheduledFuture<*>? = null
    }

    private val pending = ArrayList<Pending>()
    private var sequence = 0

    fun sendRequest(request: Request) = sendRequest(request, null)

    fun sendRequest(request: Request, callback: RequestCallback?) {
        val entry = Pending(request, callback)
        val frame: ByteArray
        synchronized(pending) {
            frame = frame(TYPE_REQUEST, sequence, request.command, request.payload)
            sequence = (sequence + 1) and 0x0F
            pending += entry
            entry.timeout = timer.schedule({
                val expired = synchronized(pending) { pending.remove(entry) }
                if (expired) entry.callback?.onTimeout(request)
            }, responseTimeoutMillis, TimeUnit.MILLISECONDS)
        }
        commDelegate?.invoke(frame)
    }

    /** Takes one whole frame from the device. */
    fun handleData(data: ByteArray) {
        if (data.size < HEADER_SIZE) return
        val type = data[0].toInt() and 0x0F
        val command = data[1]
        val length = (data[2].toInt() and 0xFF) or ((data[3].toInt() and 0xFF) shl 8)
        if (data.size < HEADER_SIZE + length) return
        val payload = data.copyOfRange(HEADER_SIZE, HEADER_SIZE + length)
        when (type) {
            TYPE_RESPONSE, TYPE_ERROR -> {
                val entry = synchronized(pending) {
                    pending.firstOrNull { it.request.command == command }?.also { pending.remove(it) }
                }
                entry?.timeout?.cancel(false)
                if (command == DeviceInfoRequest.COMMAND && type == TYPE_RESPONSE) dispatchInfo(payload)
                val result = if (type == TYPE_ERROR) {
                    responseErrorHandler?.invoke(if (payload.isEmpty()) 0 else payload[0].toInt() and 0xFF)
                    null
                } else {
                    entry?.let { runCatching { it.request.parseResponse(payload) }.getOrNull() }
                }
                if (entry != null) {
                    onResponse(entry.request, result)
                    entry.callback?.onComplete(entry.request, result)
                }
            }
            TYPE_NOTIFY -> when (command) {
                DeviceInfoRequest.COMMAND -> dispatchInfo(payload)
                CMD_MAX_PACKET_SIZE -> if (payload.size >= 2) {
                    maxPacketSize = (payload[0].toInt() and 0xFF) or ((payload[1].toInt() and 0xFF) shl 8)
                }
                else -> onNotify(command, payload)
            }
        }
    }

    private fun dispatchInfo(payload: ByteArray) {
        var i = 0
        while (i + 2 <= payload.size) {
            val length = payload[i + 1].toInt() and 0xFF
            if (i + 2 + length > payload.size) break
            onDeviceInfo(payload[i], payload.copyOfRange(i + 2, i + 2 + length))
            i += 2 + length
        }
    }

    /** An answer to one of the requests, before its callback hears it; the result is null for an error. */
    protected open fun onResponse(request: Request, result: Any?) {}

    /** A notification the device sends on its own. */
    protected open fun onNotify(command: Byte, payload: ByteArray) {}

    /** One entry of a device-info answer or notification. */
    protected open fun onDeviceInfo(infoType: Byte, value: ByteArray) {}

    companion object {
        const val HEADER_SIZE = 4
        const val TYPE_REQUEST = 1
        const val TYPE_RESPONSE = 2
        const val TYPE_NOTIFY = 3
        const val TYPE_ERROR = 4
        const val CMD_MAX_PACKET_SIZE: Byte = 0x0F
        const val DEFAULT_MAX_PACKET_SIZE = 20

        private val timer = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "galvozo-timeout").apply { isDaemon = true }
        }

        @JvmStatic
        fun frame(type: Int, sequence: Int, command: Byte, payload: ByteArray): ByteArray {
            val header = byteArrayOf(
                ((sequence shl 4) or type).toByte(), command,
                payload.size.toByte(), (payload.size shr 8).toByte()
            )
            return header + payload
        }
    }
}
