/*
 * Serves HTTP requests sent by the connected device and returns the results. Packets with cmd 6
 * and key 0x51 are request fragments. They are collected in pendingPackets until the announced
 * count is reached, joined, and parsed as a type-length-value item stream into an HttpRequest. The
 * request is run through OkHttpExecutor, and the response is written back as the same item format
 * under key 0x52. Fragment state is dropped whenever the connector leaves CONNECTED, and dispose
 * ends the connector subscriptions.
 */
package com.pritezo.wearkit.prototb.internal.builtin.network

import androidx.annotation.IntDef
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.utils.BytesUtil
import com.pritezo.wearkit.prototb.internal.PbConnector
import com.pritezo.wearkit.prototb.internal.builtin.Payload
import com.pritezo.wearkit.prototb.internal.builtin.network.OkHttpExecutor.Payload as HttpBody
import com.pritezo.wearkit.prototb.internal.builtin.network.OkHttpExecutor.HttpRequest
import com.pritezo.wearkit.prototb.internal.builtin.network.OkHttpExecutor.HttpResponse
import com.pritezo.wearkit.prototb.internal.operation.UnitPacketOperation
import com.pritezo.wearkit.prototb.internal.packet.ProtocolPacket
import com.pritezo.wearkit.prototb.internal.pb._BytesData
import com.pritezo.wearkit.prototb.internal.sendOperationCompletable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber
import java.util.concurrent.Executors
import kotlin.math.min

/**
 * Both connector subscriptions start when an instance is built, so requests are handled from
 * construction until dispose.
 */
internal class HttpHandler(private val connector: PbConnector) {

    companion object {
        const val TAG = "Pb#HttpHandler"
        /**
         * Upper bound on how many bytes of a body are decoded into one log line; longer bodies are
         * cut and tagged with their full size.
         */
        const val MAX_LOG_BYTES = 4096
    }

    /**
     * Fragments of the request being reassembled, kept in index order; emptied when a request
     * completes, when a fragment with index 0 arrives, or when the connector leaves CONNECTED.
     */
    private val pendingPackets = ArrayList<ProtocolPacket>()

    /**
     * A single thread, so both subscriptions below are set up on the same thread; dispose shuts it
     * down.
     */
    private val executor = Executors.newSingleThreadExecutor()

    private val scheduler: Scheduler = Schedulers.from(executor)

    /**
     * Any state other than CONNECTED drops a half-received request, so fragments from an earlier
     * link are never joined with new ones.
     */
    private val stateDisposable = connector.observeConnectorState()
        .subscribeOn(scheduler)
        .subscribe { state ->
            if (state != ConnectorState.CONNECTED) {
                pendingPackets.clear()
            }
        }

    private val packetDisposable = connector.packetObservable
        .subscribeOn(scheduler)
        .filter { it.cmd == 6.toByte() && it.key == 0x51.toByte() }
        .subscribe({
            handlePacket(it)
        }, { error ->
            Timber.tag(TAG).w(error, "Error handling http request")
        })

    /**
     * Only the two connector subscriptions are cancelled here; requests already passed to
     * handlePackets keep running, because their subscriptions are not stored.
     */
    fun dispose() {
        stateDisposable.dispose()
        packetDisposable.dispose()
        executor.shutdown()
    }

    /**
     * Item type codes that can appear in a request stream; the IntDef is only a source-level
     * check.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(
        RequestItemType.TYPE_ID,
        RequestItemType.TYPE_HEADER_KEY,
        RequestItemType.TYPE_HEADER_VALUE,
        RequestItemType.TYPE_BODY,
        RequestItemType.TYPE_RESERVED
    )
    annotation class RequestItemType {
        companion object {
            const val TYPE_ID = 0
            const val TYPE_HEADER_KEY = 1
            const val TYPE_HEADER_VALUE = 2
            const val TYPE_BODY = 3
            const val TYPE_RESERVED = 255
        }
    }

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(
        ResponseItemType.TYPE_ID,
        ResponseItemType.TYPE_HEADER_KEY,
        ResponseItemType.TYPE_HEADER_VALUE,
        ResponseItemType.TYPE_BODY,
        ResponseItemType.TYPE_URL,
        ResponseItemType.TYPE_METHOD,
        ResponseItemType.TYPE_TIMEOUT,
        ResponseItemType.TYPE_STATUS,
        ResponseItemType.TYPE_CODE
    )
    /**
     * Item type codes for responses; parseRequest also accepts URL, METHOD and TIMEOUT from this
     * set, so values 32 to 34 are read in requests too.
     */
    annotation class ResponseItemType {
        companion object {
            const val TYPE_ID = 0
            const val TYPE_HEADER_KEY = 1
            const val TYPE_HEADER_VALUE = 2
            const val TYPE_BODY = 3
            const val TYPE_URL = 32
            const val TYPE_METHOD = 33
            const val TYPE_TIMEOUT = 34
            const val TYPE_STATUS = 64
            const val TYPE_CODE = 65
        }
    }

    /**
     * Joins the _BytesData payloads of all fragments in index order, then walks items made of a
     * 1-byte type, a 4-byte big-endian length and the value. For example, a header key item with
     * the 6-byte value "Accept" takes 5 + 6 = 11 bytes. Any malformed item throws
     * IllegalArgumentException, and unknown types are logged and skipped.
     */
    private fun parseRequest(packets: List<ProtocolPacket>): HttpRequest {
        val datas = packets.map { _BytesData.parseFrom(it.data) }
        val totalLength = datas.sumOf { it.data.size() }
        val bytes = ByteArray(totalLength)
        var index = 0
        datas.forEach {
            System.arraycopy(it.data.toByteArray(), 0, bytes, index, it.data.size())
            index += it.data.size()
        }

        var id: Long? = null
        var url: String? = null
        var method: String? = null
        var timeout: Long? = null
        val headers = mutableMapOf<String, String>()
        var bodyOffset = -1
        var bodyLength = 0

        var currentPosition = 0
        var currentHeaderKey: String? = null

        while (currentPosition < totalLength) {
            // Read type (1 byte) + length (4 bytes)
            if (currentPosition + 5 > totalLength) {
                throw IllegalArgumentException("Incomplete item at position $currentPosition")
            }

            // The type byte is masked to 0 to 255, so 0x40 reads as 64 and not as a negative
            // number.
            val type = bytes[currentPosition].toInt() and 0xFF
            currentPosition++

            // Read length (4 bytes, big-endian)
            val valueLength = BytesUtil.bytes2Int(bytes, currentPosition, 4, true)
            currentPosition += 4

            // Rejects negative lengths and any value that would run past the end of the joined
            // buffer, so the reads below stay inside bytes.
            if (valueLength < 0 || valueLength > totalLength - currentPosition) {
                throw IllegalArgumentException("Incomplete value at position $currentPosition, expected $valueLength bytes")
            }

            val valueOffset = currentPosition
            currentPosition += valueLength

            // Header keys and values pair by order: a key waits in currentHeaderKey until the next
            // value item arrives. A second key before any value replaces the first one. A repeated
            // key, or a repeated id, url, method or timeout, keeps the last value.
            when (type) {
                RequestItemType.TYPE_ID -> {
                    if (valueLength != 4) {
                        throw IllegalArgumentException("Invalid id length: $valueLength, expected 4")
                    }
                    // The id must be exactly four bytes and is read big-endian into a Long.
                    id = BytesUtil.bytes2Long(bytes, valueOffset, 4, true)
                }
                ResponseItemType.TYPE_URL -> {
                    url = String(bytes, valueOffset, valueLength, Charsets.UTF_8)
                }
                ResponseItemType.TYPE_METHOD -> {
                    method = String(bytes, valueOffset, valueLength, Charsets.UTF_8)
                }
                ResponseItemType.TYPE_TIMEOUT -> {
                    if (valueLength != 4) {
                        throw IllegalArgumentException("Invalid timeout length: $valueLength, expected 4")
                    }
                    timeout = BytesUtil.bytes2Long(bytes, valueOffset, 4, true)
                }
                RequestItemType.TYPE_HEADER_KEY -> {
                    currentHeaderKey = String(bytes, valueOffset, valueLength, Charsets.UTF_8)
                }
                RequestItemType.TYPE_HEADER_VALUE -> {
                    if (currentHeaderKey != null) {
                        headers[currentHeaderKey] = String(bytes, valueOffset, valueLength, Charsets.UTF_8)
                        currentHeaderKey = null
                    } else {
                        Timber.tag(TAG).w("Header value without key at position $valueOffset")
                    }
                }
                // Only the position of the body is stored; the HttpBody below points into the
                // joined buffer instead of copying it. A later body item replaces an earlier one.
                RequestItemType.TYPE_BODY -> {
                    bodyOffset = valueOffset
                    bodyLength = valueLength
                }
                else -> {
                    Timber.tag(TAG).w("Unknown type: $type at position $valueOffset")
                }
            }
        }

        // id, url, method and timeout are all required, and a missing one throws. The body is null
        // when it is absent or has zero length.
        return HttpRequest(
            id = id ?: throw IllegalArgumentException("Missing required field: id"),
            url = url ?: throw IllegalArgumentException("Missing required field: url"),
            method = method ?: throw IllegalArgumentException("Missing required field: method"),
            timeout = timeout ?: throw IllegalArgumentException("Missing required field: timeout"),
            headers = headers,
            body = if (bodyOffset >= 0 && bodyLength > 0) {
                HttpBody(bytes, bodyOffset, bodyLength)
            } else {
                null
            }
        )
    }

    /**
     * Parsing runs on the io scheduler, not on the packet thread. Any error from parsing, the HTTP
     * call or sending is logged and then swallowed by onErrorComplete, so the device gets no reply
     * for that request.
     */
    private fun handlePackets(packets: List<ProtocolPacket>) {
        Single.create<HttpRequest> { emitter ->
            try {
                val request = parseRequest(packets)
                emitter.onSuccess(request)
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }
            .subscribeOn(Schedulers.io())
            .flatMap { request ->
                Timber.tag(TAG).d(
                    "Request[${request.id}] ${request.method} ${request.url} timeout=${request.timeout}ms headers=${formatHeaders(request.headers)} body=${formatBuffer(request.body)}"
                )
                OkHttpExecutor.executeAsync(request)
                    .doOnSuccess { response ->
                        Timber.tag(TAG).d(
                            "Response[${response.requestId}] status=${response.errorCode} code=${response.statusCode} headers=${formatHeaders(response.headers)} body=${
                                formatBytes(response.body)
                            }"
                        )
                    }

            }
            .flatMapCompletable { response ->
                val payload = Payload(serializeResponse(response), key = 0x52)
                // The serialized response is wrapped as a Payload with key 0x52 and sent as a
                // single operation.
                connector.sendOperationCompletable(UnitPacketOperation(payload))
            }
            .doOnError { Timber.tag(TAG).w(it) }
            .onErrorComplete()
            .subscribe()
    }

    /**
     * Clamps the range to the array before decoding. For example, with offset 10, length 100 and a
     * 50-byte array, 40 bytes are available. An offset past the end gives 0 and "(empty)". At most
     * MAX_LOG_BYTES bytes are decoded as UTF-8, so a multi-byte character can be split at the cut.
     */
    private fun formatBytesRange(bytes: ByteArray, offset: Int, length: Int): String {
        val available = ((length + offset).coerceAtMost(bytes.size) - offset).coerceAtLeast(0)
        if (available == 0) {
            return "(empty)"
        }
        val maxLength = min(available, MAX_LOG_BYTES)
        val text = String(bytes, offset, maxLength, Charsets.UTF_8)
        return if (available > MAX_LOG_BYTES) {
            "$text...(truncated, total $available bytes)"
        } else {
            text
        }
    }

    private fun formatHeaders(headers: Map<String, String>): String {
        if (headers.isEmpty()) {
            return "(none)"
        }
        return headers.entries.joinToString("; ") { "${it.key}=${it.value}" }
    }

    /**
     * Logs a request body, which is a slice of the joined buffer and not a whole array.
     */
    private fun formatBuffer(buffer: HttpBody?): String {
        buffer ?: return "(null)"
        val length = buffer.length
        if (length <= 0) {
            return "(empty)"
        }
        return formatBytesRange(buffer.bytes, buffer.offset, length)
    }

    /**
     * Logs a response body, which is a whole array.
     */
    private fun formatBytes(bytes: ByteArray?): String {
        bytes ?: return "(null)"
        if (bytes.isEmpty()) {
            return "(empty)"
        }
        return formatBytesRange(bytes, 0, bytes.size)
    }

    /**
     * Invalid packets are dropped. A fragment is accepted only if it is index 0, which always
     * restarts the request, or the next expected index with the same totalLength as the first
     * fragment. Here totalLength counts fragments: with totalLength 3, indices 0, 1 and 2 complete
     * the request after the third add.
     */
    private fun handlePacket(packet: ProtocolPacket) {
        try {
            packet.validate()
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "Invalid packet")
            return
        }
        if (packet.index == 0) {
            pendingPackets.clear()
        } else if (packet.index != pendingPackets.size) {
            Timber.tag(TAG).w("UnMatched index: expected ${pendingPackets.size}, got ${packet.index}")
            return
        } else if (packet.totalLength != pendingPackets.first().totalLength) {
            Timber.tag(TAG).w("UnMatched count: expected ${pendingPackets.first().totalLength}, got ${packet.totalLength}")
            return
        }
        pendingPackets.add(packet)
        if (pendingPackets.size >= packet.totalLength) {
            // A copy is passed because the list is cleared on the next line, while parsing runs
            // later on another thread.
            handlePackets(ArrayList(pendingPackets))
            pendingPackets.clear()
        }
    }

    /**
     * Output starts with a fixed 22-byte block: the id item (1 + 4 + 4 = 9 bytes), the status item
     * (1 + 4 + 1 = 6) and the code item (1 + 4 + 2 = 7). Headers and the body follow as items. For
     * example, one header "a"="b" plus a 3-byte body gives 22 + 6 + 6 + 8 = 42 bytes.
     */
    private fun serializeResponse(response: HttpResponse): ByteArray {
        // Calculate total size: header (22) + headers + body
        var index = 22
        var totalLength = 22
        // The first pass only measures, so the array is allocated once. The writing pass then
        // starts index at 22, right after the fixed items that are written through offset.
        response.headers.forEach {
            val key = it.key
            val value = it.value
            val keyBytes = key.toByteArray(Charsets.UTF_8)
            val valueBytes = value.toByteArray(Charsets.UTF_8)
            // Key item: type (1) + length (4) + data
            totalLength += 5 + keyBytes.size
            // Value item: type (1) + length (4) + data
            totalLength += 5 + valueBytes.size
        }
        if (response.body != null) {
            // Body item: type (1) + length (4) + data
            totalLength += 5 + response.body.size
        }

        val result = ByteArray(totalLength)

        // Write header items
        var offset = 0

        // Write id
        result[offset++] = 0x00
        result[offset++] = 0x00
        result[offset++] = 0x00
        result[offset++] = 0x00
        result[offset++] = 0x04
        // Only the low 32 bits of requestId are written, big-endian, after type 0 and length 4.
        result[offset++] = (response.requestId shr 24 and 0xFFL).toByte()
        result[offset++] = (response.requestId shr 16 and 0xFFL).toByte()
        result[offset++] = (response.requestId shr 8 and 0xFFL).toByte()
        result[offset++] = (response.requestId and 0xFFL).toByte()

        // Write status and code
        result[offset++] = 0x40.toByte()
        result[offset++] = (0).toByte()
        result[offset++] = 0x00
        result[offset++] = 0x00
        result[offset++] = 0x01
        result[offset++] = response.errorCode.toByte()
        // Type 0x41 is TYPE_CODE with length 2; statusCode is written as its low 16 bits,
        // big-endian.
        result[offset++] = 0x41.toByte()
        result[offset++] = 0x00
        result[offset++] = 0x00
        result[offset++] = 0x00
        result[offset++] = 0x02
        result[offset++] = (response.statusCode shr 8 and 0xFF).toByte()
        result[offset++] = (response.statusCode and 0xFF).toByte()

        // Write headers
        response.headers.forEach { (key, value) ->
            val keyBytes = key.toByteArray(Charsets.UTF_8)
            // Each entry becomes a key item followed by a value item, which matches the pairing
            // rule parseRequest uses on the request side.
            val valueBytes = value.toByteArray(Charsets.UTF_8)

            // Key item
            result[index++] = ResponseItemType.TYPE_HEADER_KEY.toByte()
            // Write key length (4 bytes, big-endian)
            result[index++] = (keyBytes.size shr 24 and 0xFF).toByte()
            result[index++] = (keyBytes.size shr 16 and 0xFF).toByte()
            result[index++] = (keyBytes.size shr 8 and 0xFF).toByte()
            result[index++] = (keyBytes.size and 0xFF).toByte()
            System.arraycopy(keyBytes, 0, result, index, keyBytes.size)
            index += keyBytes.size

            // Value item
            result[index++] = ResponseItemType.TYPE_HEADER_VALUE.toByte()
            result[index++] = (valueBytes.size shr 24 and 0xFF).toByte()
            result[index++] = (valueBytes.size shr 16 and 0xFF).toByte()
            result[index++] = (valueBytes.size shr 8 and 0xFF).toByte()
            result[index++] = (valueBytes.size and 0xFF).toByte()
            System.arraycopy(valueBytes, 0, result, index, valueBytes.size)
            index += valueBytes.size
        }

        // Write body
        response.body?.let { body ->
            result[index++] = ResponseItemType.TYPE_BODY.toByte()
            // Write body length (4 bytes, big-endian)
            result[index++] = (body.size shr 24 and 0xFF).toByte()
            // The body length uses the same 4-byte big-endian form as the header items.
            result[index++] = (body.size shr 16 and 0xFF).toByte()
            result[index++] = (body.size shr 8 and 0xFF).toByte()
            result[index++] = (body.size and 0xFF).toByte()
            // Write body data
            System.arraycopy(body, 0, result, index, body.size)
        }

        // Both passes count the same items, so index ends exactly at totalLength and no trailing
        // bytes are left unwritten.
        return result
    }
}
