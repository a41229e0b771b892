package com.pritezo.fitcloud.sdk.internal.ability.base

import com.pritezo.wearkit.base.utils.BytesUtil
import timber.log.Timber

/**
 * Frame layout is head 55 AA, one type byte, two size bytes, the payload, then tail A5 5A.
 */
internal object ThirdPartyFrameCodec {
    private const val TAG = "Fc#ThirdPartyFrame"
    private const val HEAD1: Byte = 0x55
    private const val HEAD2: Byte = 0xAA.toByte()
    private const val TAIL1: Byte = 0xA5.toByte()
    private const val TAIL2: Byte = 0x5A

    /**
     * Minimum frame length: 2 (head) + 1 (type) + 2 (size) + 2 (tail)
     */
    private const val MIN_FRAME_LENGTH = 7

    /**
     * Split raw data into individual frames.
     * Only returns fully complete frames; any incomplete data is discarded.
     * If no complete frame found, returns an empty list.
     */
    fun splitFrames(data: ByteArray): List<ByteArray> {
        // The whole buffer must begin with a head and end with a tail; otherwise nothing is
        // returned, even if complete frames sit inside it.
        if (data.size < MIN_FRAME_LENGTH) {
            return emptyList()
        }

        // Check frame header
        if (data[0] != HEAD1 || data[1] != HEAD2) {
            return emptyList()
        }

        // Check frame tail condition
        if (data[data.size - 2] != TAIL1 || data[data.size - 1] != TAIL2) {
            return emptyList()
        }
        Timber.tag(TAG).d("decode: ${BytesUtil.bytes2HexStr(data)}")

        val frames = mutableListOf<ByteArray>()
        var offset = 0

        while (offset < data.size) {
            val remaining = data.size - offset
            // Not enough data for a minimal frame, discard the rest
            if (remaining < MIN_FRAME_LENGTH) {
                break
            }

            // Verify head
            if (data[offset] != HEAD1 || data[offset + 1] != HEAD2) {
                break
            }

            // Read data size as unsigned 16-bit
            val dataSize =
                ((data[offset + 3].toInt() and 0xFF) shl 8) or (data[offset + 4].toInt() and 0xFF)

            // Total frame length = head(2) + type(1) + size(2) + payload(dataSize) + tail(2)
            val frameLength = 2 + 1 + 2 + dataSize + 2

            // Incomplete frame, discard the rest
            if (offset + frameLength > data.size) {
                break
            }

            // Verify tail
            val tailOffset = offset + frameLength - 2
            // A bad tail stops the scan; frames already collected are still returned.
            if (data[tailOffset] != TAIL1 || data[tailOffset + 1] != TAIL2) {
                break
            }

            frames.add(data.copyOfRange(offset, offset + frameLength))
            offset += frameLength
        }

        return frames
    }

    /**
     * Extract payload portion from a complete frame.
     */
    fun extractPayload(frame: ByteArray): ByteArray {
        // Payload starts at offset 5 and excludes the 2-byte tail; a frame shorter than 7 bytes
        // makes copyOfRange throw.
        val payloadLength = frame.size - 7
        return frame.copyOfRange(5, 5 + payloadLength)
    }

    /**
     * Type keeps only its low 8 bits, and size is written low byte first, so a 300-byte payload
     * gives 2C 01; sizes above 65535 lose their high bits.
     */
    fun encodeFrame(payload: ByteArray, type: Int): ByteArray {
        val size = payload.size
        val head = byteArrayOf(
            HEAD1,
            HEAD2,
            type.toByte(),
            size.toByte(),
            (size shr 8).toByte(),
        )
        val tail = byteArrayOf(
            TAIL1,
            TAIL2,
        )
        return head + payload + tail
    }
}
