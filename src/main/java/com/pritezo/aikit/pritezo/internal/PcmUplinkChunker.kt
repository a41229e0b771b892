package com.pritezo.aikit.pritezo.internal

/**
 * Aligns PCM data to whole 16-bit samples via [PcmEvenAligner], then splits it into frames of at
 * most [MAX_FRAME_BYTES] bytes.
 */
internal class PcmUplinkChunker {

    private val aligner = PcmEvenAligner()

    fun chunk(data: ByteArray): List<ByteArray> {
        // Odd trailing bytes may be held back by the aligner, so output can be shorter than the
        // input.
        val aligned = aligner.push(data, data.size)
        // No frame is produced when nothing aligned yet, rather than one empty frame.
        if (aligned.isEmpty()) return emptyList()
        if (aligned.size <= MAX_FRAME_BYTES) return listOf(aligned)
        val out = ArrayList<ByteArray>((aligned.size / MAX_FRAME_BYTES) + 1)
        var offset = 0
        while (offset < aligned.size) {
            // Only the last frame may be short: 150000 bytes gives 65536, 65536 and 18928.
            val end = minOf(offset + MAX_FRAME_BYTES, aligned.size)
            out += aligned.copyOfRange(offset, end)
            offset = end
        }
        return out
    }

    internal companion object {
        const val MAX_FRAME_BYTES: Int = 65536
    }
}
