package com.pritezo.fitcloud.sdk.v2.protocol.data

import java.nio.ByteBuffer

/**
 * Generic dynamic-length response frame parser.
 *
 * Accumulates incoming data, scans for complete frames, and returns
 * individual frames. Uses dynamic-length framing with head/end markers.
 *
 * The buffer itself does not interpret the payload; upper layers are
 * responsible for interpreting returned frame contents.
 *
 * ## Frame format:
 * ```
 * +----------+----------+----------+----------+----------+
 * | Head Byte| Head Byte|   Type   |  Len Hi  |  Len Lo  |
 * |    0x55  |    0xAA  |  0x01~03 | 0x00~0xFF| 0x00~0xFF|
 * +----------+----------+----------+----------+----------+
 * |                    Payload ... (N bytes)             |
 * +----------+----------+
 * | End Byte | End Byte |
 * |    0xA5  |    0x5A  |
 * +----------+----------+
 * Total = 2(head) + 1(type) + 2(len) + N(payload) + 2(end) = N + 7
 * ```
 */
class FrameBuffer {

    companion object FrameUtils {
        // ================== Frame Type Constants ==================
        const val TYPE_WAVEFORM = 0x01           // waveform data
        const val TYPE_METRICS = 0x02            // metrics (lead contact, HR, etc.)
        const val TYPE_SUMMARY = 0x03            // summary data

        // ================== Head / End Markers ==================
        private const val START_BYTE_1: Byte = 0x55
        private const val START_BYTE_2: Byte = 0xAA.toByte()
        private const val END_MARKER_1: Byte = 0xA5.toByte()
        private const val END_MARKER_2: Byte = 0x5A

        // ================== Guards ==================
        // HEADER_LENGTH = START(2) + TYPE(1) + LENGTH(2) = 5
        private const val HEADER_LENGTH = 5
        // FRAME_OVERHEAD = HEADER_LENGTH(5) + END_MARKER(2) = 7
        const val FRAME_OVERHEAD = 7
        /**
         * Larger declared lengths are treated as a false head. Capping at 8192 keeps the longest
         * frame (8199 bytes) well inside the 16384-byte buffer.
         */
        private const val MAX_PAYLOAD_LENGTH = 8192  // 8KB safety limit

        /** Buffer capacity. */
        internal const val BUFFER_CAPACITY = 16384

        /** Frame type byte at offset 2 of a complete frame. */
        fun getFrameType(frame: ByteArray): Int = frame[2].toInt() and 0xFF

        /** Payload bytes of a complete frame, excluding header and end marks. */
        fun getPayload(frame: ByteArray): ByteArray {
            // Big-endian: length bytes 0x01 0x02 give 258, so the payload spans offsets 5..262.
            val length = ((frame[3].toInt() and 0xFF) shl 8) or (frame[4].toInt() and 0xFF)
            // This throws if the frame is shorter than the length field claims.
            return frame.copyOfRange(HEADER_LENGTH, length + HEADER_LENGTH)
        }
    }

    private val buffer = ByteBuffer.allocate(BUFFER_CAPACITY)

    // ================== Public Interface ==================

    /**
     * Feed new data chunk, immediately return any complete frames found.
     *
     * Frames are detected by scanning for head bytes [0x55, 0xAA], reading
     * the length field, and validating the end bytes [0xA5, 0x5A].
     * Incomplete frames are automatically retained in the buffer.
     *
     * Automatically handles the case where the byte array is larger than
     * the remaining buffer capacity by splitting the feed into chunks.
     *
     * @param data new bytes received
     * @return list of complete frames as byte arrays
     *         Each byte array = [head(2)] + [type(1)] + [length(2)] + [payload(N)] + [end(2)]
     */
    @Synchronized
    fun feed(data: ByteArray): List<ByteArray> {
        val frames = mutableListOf<ByteArray>()
        var dataOffset = 0

        // Input larger than the free space is written in pieces, with frames extracted between
        // pieces.
        while (true) {
            // Reset if full
            if (buffer.remaining() == 0) {
                // Clearing discards every buffered byte, including any partial frame.
                buffer.clear()
            }

            // Write as much as fits from remaining data
            val remaining = data.size - dataOffset
            // An empty input still runs one extraction pass over bytes already buffered.
            val writable = minOf(buffer.remaining(), remaining)
            if (writable > 0) {
                buffer.put(data, dataOffset, writable)
                dataOffset += writable
            }

            // The order flip, extract, compact is required. extractFrames reads relative to the
            // read position, and compact moves unread bytes to the front for the next write.
            buffer.flip()
            extractFrames(frames)
            buffer.compact()

            // If all data consumed, done
            if (dataOffset >= data.size) return frames
        }
    }

    /**
     * Clear all buffered data.
     */
    @Synchronized
    fun reset() {
        buffer.clear()
    }

    // ================== Private Implementation ==================

    /**
     * Scan buffer for complete frames. Must be called after buffer.flip().
     */
    private fun extractFrames(result: MutableList<ByteArray>) {
        // At least 5 bytes are needed so peekByte(3) and peekByte(4) stay in range.
        while (buffer.remaining() >= HEADER_LENGTH) {
            // Check for head [0x55, 0xAA]
            if (!startsWithSync()) {
                // Resynchronize one byte at a time until the head pair is found.
                buffer.get() // skip one byte, continue scanning
                continue
            }

            // Read length field
            val length = readLength()
            if (length > MAX_PAYLOAD_LENGTH) {
                buffer.get() // likely misaligned, skip one byte
                continue
            }

            // Check complete frame available: header + payload + end
            val frameLength = HEADER_LENGTH + length + 2
            // Incomplete frame: stop and keep these bytes for the next feed.
            if (buffer.remaining() < frameLength) break

            // Validate end bytes [0xA5, 0x5A]
            if (!hasValidTail(frameLength)) {
                // Skipping only one byte lets a real head inside the rejected span still be found.
                buffer.get() // corrupted frame, skip
                continue
            }

            // Extract complete frame
            val frameBytes = readBytes(frameLength)
            result.add(frameBytes)
        }
    }

    /**
     * Read the Len(2) field from the buffer (bytes at offset 3-4 from frame start).
     */
    private fun readLength(): Int =
        ((peekByte(3).toInt() and 0xFF) shl 8) or (peekByte(4).toInt() and 0xFF)

    private fun startsWithSync(): Boolean =
        peekByte(0) == START_BYTE_1 &&
        peekByte(1) == START_BYTE_2

    private fun hasValidTail(frameLength: Int): Boolean {
        // The absolute get does not move the position. It stays in range because remaining >=
        // frameLength was checked first.
        val endOffset = buffer.position() + frameLength
        return buffer.get(endOffset - 2) == END_MARKER_1 &&
               buffer.get(endOffset - 1) == END_MARKER_2
    }

    /**
     * Consumes the frame, advancing the position past its end marks.
     */
    private fun readBytes(length: Int): ByteArray = ByteArray(length).also { buffer.get(it) }

    /**
     * Absolute read relative to the current position. It does not consume.
     */
    private fun peekByte(offset: Int): Byte = buffer.get(buffer.position() + offset)
}
