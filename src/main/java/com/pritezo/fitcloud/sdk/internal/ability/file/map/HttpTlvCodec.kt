/*
 * Converts HTTP requests and responses to and from a flat run of type-length-value items, and cuts
 * an encoded payload into numbered fragments for a size-limited link. Encoders write the items in
 * a fixed order through writeTlv. Decoders walk that same order with a TlvReader cursor and fail
 * on any item whose type differs from the one expected next, or on leftover bytes. Each fragment
 * carries a two-byte count and a two-byte position, so the payloads can be checked with
 * decodeFragment and put back in order before decoding.
 */
package com.pritezo.fitcloud.sdk.internal.ability.file.map

import com.pritezo.wearkit.base.utils.BytesUtil
import java.io.ByteArrayOutputStream

/**
 * HTTP TLV protocol codec.
 *
 * Each TLV item is a 1-byte type, a 4-byte length and the value. An encoded payload is split
 * into fragments, each prefixed with 2 bytes total and 2 bytes index.
 *
 * Request TLV body fields:
 *   TAG_ID      (0)  requestId, 4-byte uint32, big-endian
 *   TAG_URL     (32) UTF-8 string URL
 *   TAG_METHOD  (33) UTF-8 string method
 *   TAG_TIMEOUT (34) uint32 ms
 *   TAG_HEADER_KEY (1) / TAG_HEADER_VALUE (2) pairs, repeated
 *   TAG_BODY    (3)  raw bytes, omitted when empty
 *   Response extra: TAG_STATUS (64), TAG_CODE (65); headers and body only when status is 0
 */
internal object HttpTlvCodec {
    const val TAG_ID: Int = 0
    const val TAG_HEADER_KEY: Int = 1
    const val TAG_HEADER_VALUE: Int = 2
    const val TAG_BODY: Int = 3
    const val TAG_URL: Int = 32
    const val TAG_METHOD: Int = 33
    const val TAG_TIMEOUT: Int = 34
    const val TAG_STATUS: Int = 64
    const val TAG_CODE: Int = 65

    /**
     * Masks a signed byte to 0..255, so a tag such as 0xC8 is not read as a negative number.
     */
    private const val BYTE_MASK: Int = 0xff
    /**
     * Four bytes serve both as the fragment prefix size and as the width of every TLV length field
     * read by TlvReader.
     */
    private const val HEADER_SIZE: Int = 4

    /**
     * id and timeoutMs are Long so that the full unsigned 32-bit range fits, but encodeLength
     * keeps only their low 32 bits.
     */
    data class Request(
        val id: Long,
        val url: String,
        val method: String,
        val timeoutMs: Long,
        val headers: Map<String, String> = emptyMap(),
        val body: ByteArray? = null,
    )

    data class Response(
        val id: Long,
        val status: Int,
        val code: Int,
        val headers: Map<String, String> = emptyMap(),
        val body: ByteArray? = null,
    )

    /** A single TLV reassembly fragment. */
    data class Fragment(
        val total: Int,
        val index: Int,
        val data: ByteArray,
    )

    /**
     * Items are written in the exact order that decodeRequest reads them. A null or empty body
     * writes no item, so either one decodes back as null.
     */
    fun encodeRequest(request: Request): ByteArray {
        val out = ByteArrayOutputStream()
        out.writeTlv(TAG_ID, encodeLength(request.id))
        out.writeTlv(TAG_URL, request.url.toByteArray(Charsets.UTF_8))
        out.writeTlv(TAG_METHOD, request.method.toByteArray(Charsets.UTF_8))
        out.writeTlv(TAG_TIMEOUT, encodeLength(request.timeoutMs))
        for ((key, value) in request.headers) {
            out.writeTlv(TAG_HEADER_KEY, key.toByteArray(Charsets.UTF_8))
            out.writeTlv(TAG_HEADER_VALUE, value.toByteArray(Charsets.UTF_8))
        }
        request.body?.takeIf { it.isNotEmpty() }?.let { out.writeTlv(TAG_BODY, it) }
        return out.toByteArray()
    }

    fun encodeResponse(response: Response): ByteArray {
        val out = ByteArrayOutputStream()
        out.writeTlv(TAG_ID, encodeLength(response.id))
        // Status occupies one byte, so only its low 8 bits survive. Code occupies two bytes
        // through encodeUInt16.
        out.writeTlv(TAG_STATUS, byteArrayOf(response.status.toByte()))
        out.writeTlv(TAG_CODE, encodeUInt16(response.code))
        // Headers and body are written only for status 0. decodeResponse still accepts them after
        // any status.
        if (response.status == 0) {
            for ((key, value) in response.headers) {
                out.writeTlv(TAG_HEADER_KEY, key.toByteArray(Charsets.UTF_8))
                out.writeTlv(TAG_HEADER_VALUE, value.toByteArray(Charsets.UTF_8))
            }
            response.body?.takeIf { it.isNotEmpty() }?.let { out.writeTlv(TAG_BODY, it) }
        }
        return out.toByteArray()
    }

    /**
     * Split TLV payload into fragments. Each fragment is prefixed with 2 bytes total
     * and 2 bytes index.
     */
    fun splitIntoFragments(tlv: ByteArray, maxFragmentSize: Int): List<ByteArray> {
        // Four bytes of each fragment go to its header. For example, maxFragmentSize 20 gives a
        // limit of 16, and a 40-byte payload becomes (40+15)/16 = 3 fragments of 16, 16 and 8
        // bytes. A size of 4 or less still leaves 1 payload byte per fragment.
        val payloadLimit = (maxFragmentSize - HEADER_SIZE).coerceAtLeast(1)
        val total = if (tlv.isEmpty()) 1 else (tlv.size + payloadLimit - 1) / payloadLimit
        // The count must fit the two-byte total field.
        require(total <= 0xffff) { "HTTP payload too large: $total packets" }

        // An empty payload still yields one 4-byte fragment with total 1 and index 0, so the
        // receiver always gets at least one frame.
        if (tlv.isEmpty()) {
            return listOf(encodeFragment(total = 1, index = 0, payload = ByteArray(0)))
        }

        val fragments = ArrayList<ByteArray>(total)
        var offset = 0
        var fragmentIndex = 0
        while (offset < tlv.size) {
            val remaining = tlv.size - offset
            val length = remaining.coerceAtMost(payloadLimit)
            fragments.add(encodeFragment(total, fragmentIndex, tlv.copyOfRange(offset, offset + length)))
            offset += length
            fragmentIndex++
        }
        return fragments
    }

    fun decodeRequest(data: ByteArray): Request {
        val reader = TlvReader(data)
        val id = readUnsignedInt(reader.readTlv(TAG_ID))
        val url = reader.readTlv(TAG_URL).toUtf8String()
        val method = reader.readTlv(TAG_METHOD).toUtf8String()
        val timeoutMs = readUnsignedInt(reader.readTlv(TAG_TIMEOUT))
        val headers = linkedMapOf<String, String>()
        // peekType returns null at the end, which stops the loop. A repeated key overwrites the
        // earlier value, while the key keeps its first insertion position.
        while (reader.peekType() == TAG_HEADER_KEY) {
            val key = reader.readTlv(TAG_HEADER_KEY).toUtf8String()
            val value = reader.readTlv(TAG_HEADER_VALUE).toUtf8String()
            headers[key] = value
        }
        val body = if (reader.peekType() == TAG_BODY) reader.readTlv(TAG_BODY) else null
        // Bytes after the optional body, or an item in the wrong order, make decoding fail with
        // IllegalArgumentException.
        require(reader.isAtEnd()) { "Unexpected trailing HTTP request TLV" }
        return Request(id, url, method, timeoutMs, headers, body)
    }

    fun decodeFragment(value: ByteArray): Fragment {
        require(value.size >= HEADER_SIZE) { "HTTP fragment too short" }
        val total = BytesUtil.bytes2Int(value, 0, 2, true)
        val index = BytesUtil.bytes2Int(value, 2, 2, true)
        // A total of 0, or an index equal to or above total, is rejected.
        require(total > 0 && index in 0 until total) {
            "Invalid HTTP fragment header: total=$total index=$index"
        }
        return Fragment(total, index, value.copyOfRange(HEADER_SIZE, value.size))
    }

    fun decodeResponse(data: ByteArray): Response {
        val reader = TlvReader(data)
        val id = readUnsignedInt(reader.readTlv(TAG_ID))
        // The status value must be non-empty, because first() throws on an empty array.
        val status = reader.readTlv(TAG_STATUS).first().toInt() and BYTE_MASK
        val code = BytesUtil.bytes2Int(reader.readTlv(TAG_CODE), 0, 2, true)
        val headers = linkedMapOf<String, String>()
        while (reader.peekType() == TAG_HEADER_KEY) {
            val key = reader.readTlv(TAG_HEADER_KEY).toUtf8String()
            val value = reader.readTlv(TAG_HEADER_VALUE).toUtf8String()
            headers[key] = value
        }
        val body = if (reader.peekType() == TAG_BODY) reader.readTlv(TAG_BODY) else null
        require(reader.isAtEnd()) { "Unexpected trailing HTTP response TLV" }
        return Response(id, status, code, headers, body)
    }

    private fun encodeFragment(total: Int, index: Int, payload: ByteArray): ByteArray {
        val frame = ByteArray(HEADER_SIZE + payload.size)
        val totalBytes = encodeUInt16(total)
        val indexBytes = encodeUInt16(index)
        System.arraycopy(totalBytes, 0, frame, 0, 2)
        System.arraycopy(indexBytes, 0, frame, 2, 2)
        System.arraycopy(payload, 0, frame, HEADER_SIZE, payload.size)
        return frame
    }

    /**
     * Writes the high byte first and keeps only the low 16 bits. For example, 300 becomes 0x01,
     * 0x2C.
     */
    private fun encodeUInt16(value: Int): ByteArray =
        byteArrayOf(((value shr 8) and BYTE_MASK).toByte(), (value and BYTE_MASK).toByte())

    /**
     * Masking makes a stored 0xFFFFFFFF come back as 4294967295 rather than -1.
     */
    private fun readUnsignedInt(bytes: ByteArray): Long =
        BytesUtil.bytes2Int(bytes, 0, 4, true).toLong() and 0xffffffffL

    private fun ByteArrayOutputStream.writeTlv(type: Int, value: ByteArray) {
        // write(Int) emits only the low 8 bits, so tags must lie in 0..255.
        write(type)
        write(encodeLength(value.size.toLong()))
        write(value)
    }

    private fun encodeLength(length: Long): ByteArray = BytesUtil.int2Bytes(length.toInt(), true)

    private fun ByteArray.toUtf8String(): String = String(this, Charsets.UTF_8)

    private class TlvReader(private val data: ByteArray) {
        private var position: Int = 0

        fun isAtEnd(): Boolean = position >= data.size

        fun peekType(): Int? = if (position < data.size) data[position].toInt() and BYTE_MASK else null

        // Moves the cursor past the item only when its type and length check out. A failed type
        // check leaves the cursor on the type byte.
        fun readTlv(type: Int): ByteArray {
            // Needs one type byte plus a four-byte length before either can be read.
            require(position + 1 + HEADER_SIZE <= data.size) { "Incomplete HTTP TLV item" }

            val actualType = data[position].toInt() and BYTE_MASK
            require(actualType == type) { "Unexpected HTTP TLV type: $actualType expected $type" }
            position++

            val length = BytesUtil.bytes2Int(data, position, HEADER_SIZE, true)
            position += HEADER_SIZE
            // A length with its top bit set reads as negative and is rejected here, as is a value
            // running past the end of the data.
            require(length >= 0 && position + length <= data.size) {
                "Invalid HTTP TLV length: $length"
            }

            return data.copyOfRange(position, position + length).also { position += length }
        }
    }
}
