package com.pritezo.wearkit.prototb.internal.ability.speech

import com.pritezo.wearkit.base.utils.chunkUtf8
import com.pritezo.wearkit.prototb.internal.operation.ChunkedPacketOperation
import com.pritezo.wearkit.prototb.internal.pb._AiResult

/**
 * Sends an AI text result to the device. cmd=2, key=0x6d.
 * Text is split with [chunkUtf8] (limit 799), one chunk per subpacket.
 */
internal class AiTextPacket(
    private val type: Int,
    private val error: Int,
    text: String,
    private val completed: Boolean,
) : ChunkedPacketOperation.PacketEncoder {

    /**
     * Fixed at 1 for every instance; it does not vary with the text or chunk count.
     */
    val packetVersion: Int
        get() = 1

    override val cmd: Byte = 2
    override val key: Byte = 0x6d

    /**
     * Split once at construction, so each subpacket is encoded from the same chunk list.
     */
    private val chunks: List<String> = chunkUtf8(text, maxUtf8BytesPerSubpacket)

    /**
     * Counted in chunks, not bytes, so each subpacket index maps to one chunk.
     */
    override val totalLength: Int get() = chunks.size

    /** One chunk per subpacket. */
    override val maxChunkSize: Int get() = 1

    /**
     * Every subpacket repeats type, error and the completed flag; only the text differs.
     */
    override fun sliceBytes(startIndex: Int, endIndex: Int): ByteArray {
        // The chunk is selected by the first index only
        val sub = _AiResult.newBuilder()
            .setType(type)
            .setError(error)
            .setText(chunks[startIndex])
            .setIsCompleted(if (completed) 1 else 0)
            .build()
            .toByteArray()
        return sub
    }

    companion object {
        private const val maxUtf8BytesPerSubpacket = 799
    }
}
