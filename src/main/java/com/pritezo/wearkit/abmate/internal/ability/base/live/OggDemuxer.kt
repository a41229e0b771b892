package com.pritezo.wearkit.abmate.internal.ability.base.live

import com.pritezo.wearkit.apis.model.camera.WKLiveAudioPacket
import com.pritezo.wearkit.apis.model.camera.WKLiveVideoFrame
import com.pritezo.wearkit.apis.model.speech.WKAudioFormat
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Incremental Ogg demuxer: parses "OggS" pages and routes packets by stream serial:
 *   - [SERIAL_JPEG] → JPEG frames, one frame per packet
 *   - [SERIAL_OPUS] / [SERIAL_OPUS_DOC] → Opus audio (OpusHead → format, OpusTags skipped,
 *     remaining packets → audio)
 *
 * Uses a running buffer so pages split across reads still parse, and drops pages whose
 * CRC does not match ([OggCrc.checksum]).
 *
 * [reset] drops all state.
 */
internal class OggDemuxer(
    private val onVideo: (WKLiveVideoFrame) -> Unit,
    private val onAudio: (WKLiveAudioPacket) -> Unit,
    private val onFormat: (WKAudioFormat) -> Unit,
) {
    private val buffer = ByteArrayOutputStream()
    private val streams = HashMap<Int, StreamState>()

    /**
     * Drops the buffered bytes and all per-stream state (partial packet, Opus head/tags,
     * sample rate, page sequence).
     */
    fun reset() {
        buffer.reset()
        streams.clear()
    }

    fun feed(data: ByteArray) {
        if (data.isEmpty()) return
        buffer.write(data)
        drain()
    }

    private fun drain() {
        val bytes = buffer.toByteArray()
        var pos = 0
        loop@ while (true) {
            val idx = indexOfMagic(bytes, pos)
            if (idx < 0) {
                keepTail(bytes, pos)
                return
            }
            // Bytes before the magic are dropped.
            if (idx > pos) pos = idx

            // Need at least the fixed 27-byte header to know segment count.
            if (bytes.size - pos < HEADER_MIN) {
                keepTail(bytes, pos)
                return
            }
            // Byte 4 is the stream structure version. Any value other than 0 is treated as a false
            // magic match.
            if ((bytes[pos + 4].toInt() and 0xFF) != 0) {
                pos++
                continue // unsupported stream structure version
            }

            val segCount = bytes[pos + 26].toInt() and 0xFF
            val segTableEnd = pos + 27 + segCount
            if (bytes.size - pos < 27 + segCount) {
                keepTail(bytes, pos)
                return
            }

            var bodyLen = 0
            for (i in 0 until segCount) bodyLen += bytes[pos + 27 + i].toInt() and 0xFF
            val pageEnd = segTableEnd + bodyLen
            if (bytes.size - pos < 27 + segCount + bodyLen) {
                keepTail(bytes, pos)
                return
            }

            // Page integrity: the CRC covers the header with segment table, then the body.
            val body = bytes.copyOfRange(segTableEnd, pageEnd)
            val declaredCrc = readIntLe(bytes, pos + 22)
            if (declaredCrc != OggCrc.checksum(bytes, pos, 27 + segCount, body)) {
                // The page is only dropped one byte at a time, because a corrupted header may also
                // have corrupted its own length fields. The scan restarts at the next "OggS" after
                // this position.
                pos++ // resync: data corrupted in this area
                continue
            }

            parsePage(bytes, pos, segCount, body)
            pos = pageEnd
        }
    }

    private fun keepTail(bytes: ByteArray, from: Int) {
        buffer.reset()
        val remain = bytes.size - from
        if (remain <= 0) return
        // A partial page is at most 27 + 255 + 255 * 255 = 65307 bytes. So this limit is only
        // reached by scanning past data that holds no magic. The last 4 bytes are kept so a magic
        // split across two reads is still found.
        if (remain > MAX_BUFFER) {
            // Too much unparsed data — keep only the last MAGIC.size bytes.
            val tail = bytes.copyOfRange(bytes.size - MAGIC.size, bytes.size)
            buffer.write(tail)
            return
        }
        buffer.write(bytes, from, remain)
    }

    private fun parsePage(page: ByteArray, offset: Int, segCount: Int, body: ByteArray) {
        // The byte is not masked, but only bits 0x01 and 0x02 are tested, so sign extension has no
        // effect.
        val headerType = page[offset + 5].toInt()
        val granule = readLongLe(page, offset + 6)
        val serial = readIntLe(page, offset + 14)
        val seqNum = readIntLe(page, offset + 18)
        val continuing = headerType and 0x01 != 0
        val bos = headerType and 0x02 != 0

        // Unknown serials create no StreamState, so their pages leave no trace.
        val kind = streamKind(serial) ?: return // unknown stream serial — ignore the page
        val stream = streams.getOrPut(serial) { StreamState(kind) }
        // A beginning-of-stream page restarts header parsing. The sequence check is skipped
        // because a new stream has no previous page.
        if (bos) stream.resetContent() else {
            // Page sequence gap: the carried partial packet can't be completed, so drop it.
            val expected = stream.nextPageSeq
            // The next page number is Int arithmetic, so it wraps after Int.MAX_VALUE. The
            // equality check still holds when that happens.
            if (expected != null && seqNum != expected) stream.packet.reset()
        }
        stream.nextPageSeq = seqNum + 1

        // A continuation page with no carried partial packet: its leading piece belongs to a
        // packet whose start was never seen, so it is skipped.
        var skipLeadingPacket = continuing && stream.packet.size() == 0

        // Demux lacing: lace < 255 ends a packet, == 255 continues.
        var dataInd = 0
        var lastPktInd = 0
        for (i in 0 until segCount) {
            val lace = page[offset + 27 + i].toInt() and 0xFF
            dataInd += lace
            // A packet whose length is a multiple of 255 ends with a 0 lace. A final 255 lace
            // means the packet continues on the next page.
            if (lace != 255) {
                val pkt = body.copyOfRange(lastPktInd, dataInd)
                if (skipLeadingPacket) {
                    skipLeadingPacket = false
                } else {
                    stream.packet.write(pkt)
                    // Every packet that completes on this page gets the page's granule, even if
                    // several packets finish on the same page.
                    emitPacket(stream, stream.packet.toByteArray(), granule)
                    stream.packet.reset()
                }
                lastPktInd = dataInd
            }
        }

        // Carry an unfinished final packet over to the next page.
        if (lastPktInd < body.size && !skipLeadingPacket) {
            // This is skipped while the leading piece is still unclaimed, meaning the whole page
            // is one packet with an unseen start.
            stream.packet.write(body, lastPktInd, body.size - lastPktInd)
        }
    }

    private fun emitPacket(stream: StreamState, packet: ByteArray, granule: Long) {
        when (stream.kind) {
            StreamKind.JPEG -> {
                if (packet.isEmpty()) return
                onVideo(WKLiveVideoFrame(packet, if (granule < 0) 0L else granule))
            }
            StreamKind.OPUS -> emitOpus(stream, packet, granule)
        }
    }

    private fun emitOpus(stream: StreamState, packet: ByteArray, granule: Long) {
        // 1) OpusHead → format, no audio.
        if (!stream.sawHead) {
            // Until a valid OpusHead arrives, every packet on this stream is discarded.
            val head = parseOpusHead(packet) ?: return // not an OpusHead packet — ignore
            stream.sawHead = true
            stream.sampleRate = head.sampleRate
            stream.channels = head.channels
            onFormat(WKAudioFormat.OPUS(head.sampleRate, head.channels))
            return
        }
        // 2) OpusTags → consume, no audio.
        if (!stream.sawTags) {
            if (startsWith(packet, OPUS_TAGS)) {
                stream.sawTags = true
                return
            }
            // No OpusTags packet — mark it seen and treat this packet as audio.
            stream.sawTags = true
        }
        // 3) Audio packet; PTS in ms from the granule position and the sample rate.
        if (packet.isEmpty()) return
        // Opus granule positions always count 48 kHz samples, whatever input rate OpusHead
        // declares.
        val sr = DEFAULT_OPUS_SAMPLE_RATE
        // Example: granule 96000 at 48000 Hz gives 2000 ms. A negative granule (-1 means no packet
        // finished on the page) gives 0.
        val pts = if (granule >= 0) granule.toLong() * 1000L / sr else 0L
        onAudio(WKLiveAudioPacket(packet, pts))
    }

    /** Parse an OpusHead packet. Returns null if not a usable OpusHead. */
    private fun parseOpusHead(packet: ByteArray): OpusHead? {
        if (packet.size < 19) return null
        if (!startsWith(packet, OPUS_HEAD)) return null
        val channels = packet[9].toInt() and 0xFF
        // The OpusHead layout is the 8-byte magic, version at 8, channel count at 9, pre-skip at
        // 10..11, then the rate at 12..15.
        val sampleRate = readIntLe(packet, 12) // Input Sample Rate, bytes 12..15
        if (channels <= 0 || sampleRate <= 0) return null
        return OpusHead(sampleRate, channels)
    }

    private fun startsWith(bytes: ByteArray, prefix: ByteArray): Boolean {
        if (bytes.size < prefix.size) return false
        for (i in prefix.indices) if (bytes[i] != prefix[i]) return false
        return true
    }

    private class StreamState(val kind: StreamKind) {
        var nextPageSeq: Int? = null
        var sawHead = false
        var sawTags = false
        val packet = ByteArrayOutputStream()

        // Parsed lazily from the OpusHead packet.
        var sampleRate = DEFAULT_OPUS_SAMPLE_RATE
        var channels = 1

        fun resetContent() {
            packet.reset()
            sawHead = false
            sawTags = false
            sampleRate = DEFAULT_OPUS_SAMPLE_RATE
            channels = 1
        }
    }

    private enum class StreamKind { JPEG, OPUS }

    /** Parsed OpusHead fields. */
    private data class OpusHead(val sampleRate: Int, val channels: Int)

    companion object {
        // Sample rate used until an OpusHead packet has been seen.
        private const val DEFAULT_OPUS_SAMPLE_RATE = 48000
        private const val HEADER_MIN = 27
        private const val MAX_BUFFER = 512 * 1024
        private val MAGIC = byteArrayOf(0x4F, 0x67, 0x67, 0x53) // "OggS"
        private val OPUS_HEAD = "OpusHead".toByteArray(Charsets.US_ASCII)
        private val OPUS_TAGS = "OpusTags".toByteArray(Charsets.US_ASCII)

        // Stream serial numbers.
        const val SERIAL_OPUS_DOC = 1398100052
        const val SERIAL_OPUS = 1398100047
        const val SERIAL_JPEG = 1195724874

        private fun streamKind(serial: Int): StreamKind? = when (serial) {
            SERIAL_JPEG -> StreamKind.JPEG
            SERIAL_OPUS, SERIAL_OPUS_DOC -> StreamKind.OPUS
            else -> null
        }

        private fun indexOfMagic(bytes: ByteArray, from: Int): Int {
            val end = bytes.size - MAGIC.size
            // When fewer than 4 bytes remain after from, the range is empty and -1 is returned.
            for (i in from..end) {
                if (bytes[i] == MAGIC[0] && bytes[i + 1] == MAGIC[1] &&
                    bytes[i + 2] == MAGIC[2] && bytes[i + 3] == MAGIC[3]
                ) return i
            }
            return -1
        }

        /**
         * ByteBuffer.wrap with an offset reads from that offset. The callers check the lengths
         * first, so the four bytes are always present.
         */
        private fun readIntLe(bytes: ByteArray, offset: Int): Int =
            ByteBuffer.wrap(bytes, offset, 4).order(ByteOrder.LITTLE_ENDIAN).int

        private fun readLongLe(bytes: ByteArray, offset: Int): Long =
            ByteBuffer.wrap(bytes, offset, 8).order(ByteOrder.LITTLE_ENDIAN).long
    }
}
