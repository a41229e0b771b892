/*
 * Encodes and decodes schedule records. Through encode and toPacket, ScheduleEncoder supplies
 * per-item bytes and packet wrapping to PacketEncoder. The companion functions are stateless and
 * mirror each other: encodeSchedule writes an entry of index, 16-bit length and body, and
 * decodeSchedules reads a count byte followed by entries in that same layout. Dates are packed
 * into 26 bits by encodeDateTime and unpacked in decodeSchedule.
 */
package com.pritezo.fitcloud.sdk.v2.protocol.group

import androidx.annotation.VisibleForTesting
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.model.settings.FcNewSchedule
import com.pritezo.wearkit.base.utils.substringMaxBytes
import timber.log.Timber

class ScheduleEncoder(
    list: List<FcNewSchedule>,
    bufferSize: Int?,
    maxNumber: Int,
) : PacketEncoder<FcNewSchedule>(list) {

    companion object {
        const val TAG = "NewScheduleEncoder"

        @VisibleForTesting
        internal const val MIN_BUFFER_SIZE = 60 + 300 + 20 + 7

        @VisibleForTesting
        internal const val HEADER_SIZE = 3

        @VisibleForTesting
        internal const val FIXED_BODY_SIZE = 1 + 4 + 1 + 1 + 1 + 2

        /**
         * The header length field excludes the 3 header bytes; a 5-byte title and empty content
         * give a payload of 15 and an 18-byte packet.
         */
        fun encodeSchedule(index: Int, schedule: FcNewSchedule): ByteArray {
            val safeTitle = encodeText(schedule.title, 60)
            val safeContent = encodeText(schedule.content, 300)
            val payloadSize = FIXED_BODY_SIZE + safeTitle.size + safeContent.size
            val packet = ByteArray(HEADER_SIZE + payloadSize)
            var offset = 0
            packet[offset++] = (index and 0xFF).toByte()
            packet[offset++] = ((payloadSize ushr 8) and 0xFF).toByte()
            packet[offset++] = (payloadSize and 0xFF).toByte()
            // The enabled flag goes in the top bit and the id in the low 7 bits, so ids above 127
            // lose their high bits.
            packet[offset++] = ((if (schedule.isEnabled) 0x80 else 0) or (schedule.id and 0x7F)).toByte()
            System.arraycopy(
                encodeDateTime(
                    year = schedule.year,
                    month = schedule.month + 1,
                    day = schedule.day,
                    hour = schedule.hour,
                    minute = schedule.minute,
                ),
                0,
                packet,
                offset,
                4,
            )
            offset += 4
            packet[offset++] = (schedule.repeat and 0x7F).toByte()
            packet[offset++] = (schedule.remindAdvance and 0xFF).toByte()
            packet[offset++] = safeTitle.size.toByte()
            if (safeTitle.isNotEmpty()) {
                System.arraycopy(safeTitle, 0, packet, offset, safeTitle.size)
                offset += safeTitle.size
            }
            // Content length is written even when it is zero, because decodeSchedule always reads
            // these two bytes.
            packet[offset++] = ((safeContent.size ushr 8) and 0xFF).toByte()
            packet[offset++] = (safeContent.size and 0xFF).toByte()
            if (safeContent.isNotEmpty()) {
                System.arraycopy(safeContent, 0, packet, offset, safeContent.size)
            }
            return packet
        }

        /**
         * Returns the leading count byte unchanged with the entries that could be read, so the
         * list can be shorter than that count. Null, empty input or a count of 0 gives (0, empty).
         */
        fun decodeSchedules(bytes: ByteArray?): Pair<Int, List<IndexedValue<FcNewSchedule>>> {
            if (bytes == null || bytes.isEmpty()) return 0 to emptyList()
            var offset = 0
            val total = bytes[offset++].toInt() and 0xFF
            if (total <= 0) return 0 to emptyList()
            val list = ArrayList<IndexedValue<FcNewSchedule>>()
            // The loop ends when fewer than 3 bytes remain or an entry's length runs past the end
            // of the array.
            while (offset + HEADER_SIZE <= bytes.size) {
                val index = bytes[offset++].toInt() and 0xFF
                val dataLength =
                    ((bytes[offset++].toInt() and 0xFF) shl 8) or
                        (bytes[offset++].toInt() and 0xFF)
                if (offset + dataLength > bytes.size) break
                // Decoding stops at the first entry that cannot be parsed
                val schedule = decodeSchedule(
                    bytes = bytes,
                    offset = offset,
                    length = dataLength,
                ) ?: break
                list.add(IndexedValue(index, schedule))
                offset += dataLength
            }
            return total to list
        }

        /**
         * Returns null when the length is below FIXED_BODY_SIZE or a text length runs past offset
         * + length. Bytes after the content are ignored, and empty title or content becomes null.
         */
        fun decodeSchedule(
            bytes: ByteArray,
            offset: Int,
            length: Int,
        ): FcNewSchedule? {
            if (length < FIXED_BODY_SIZE) return null
            var cursor = offset
            val idAndEnable = bytes[cursor++].toInt()
            val id = idAndEnable and 0x7F
            val enabled = idAndEnable and 0x80 != 0

            val yearAndMonth = bytes[cursor++].toInt()
            // Unpacks the 6/4/5/5/6-bit fields written by encodeDateTime; the masks after ushr
            // cancel the sign extension of negative bytes.
            val year = (yearAndMonth ushr 2) and 0x3F
            val monthAndDay = bytes[cursor++].toInt()
            val month = ((yearAndMonth and 0x03) shl 2) or ((monthAndDay ushr 6) and 0x03)
            val day = (monthAndDay ushr 1) and 0x1F
            val hour = ((monthAndDay and 0x01) shl 4) or ((bytes[cursor++].toInt() ushr 4) and 0x0F)
            // cursor - 1 re-reads the byte that holds hour's low bits, whose low nibble carries
            // minute's high four bits.
            val minute = ((bytes[cursor - 1].toInt() and 0x0F) shl 2) or ((bytes[cursor++].toInt() ushr 6) and 0x03)

            val repeat = bytes[cursor++].toInt() and 0x7F
            val remindAdvance = bytes[cursor++].toInt() and 0xFF

            val titleLength = bytes[cursor++].toInt() and 0xFF
            // The +2 reserves room for the content length field, so a title that leaves no room
            // for it rejects the entry.
            if (cursor + titleLength + 2 > offset + length) return null
            val title = if (titleLength > 0) String(bytes, cursor, titleLength, Charsets.UTF_8) else null
            cursor += titleLength

            val contentLength =
                ((bytes[cursor++].toInt() and 0xFF) shl 8) or
                    (bytes[cursor++].toInt() and 0xFF)
            if (cursor + contentLength > offset + length) return null
            val content = if (contentLength > 0) String(bytes, cursor, contentLength, Charsets.UTF_8) else null

            return FcNewSchedule(id).apply {
                this.isEnabled = enabled
                // Year is stored as an offset from 2000, and the month is made zero-based again.
                this.year = 2000 + year
                this.month = month - 1
                this.day = day
                this.hour = hour
                this.minute = minute
                this.repeat = repeat
                this.remindAdvance = remindAdvance
                this.title = title
                this.content = content
            }
        }

        /**
         * Packs 26 bits into 4 bytes, high bits first: year offset 6, month 4, day 5, hour 5,
         * minute 6. For example, offset 24, month 3, day 15, 14:30 give 0x60 0xDE 0xE7 0x80.
         */
        fun encodeDateTime(
            year: Int,
            month: Int,
            day: Int,
            hour: Int,
            minute: Int,
        ): ByteArray {
            // Years from 2000 become offsets and smaller values are taken as offsets already; the
            // result is clamped to 0..63, so 2070 is sent as 63.
            val safeYear = (if (year >= 2000) year - 2000 else year).coerceIn(0, 63)
            val safeMonth = month.coerceIn(1, 12)
            val safeDay = day.coerceIn(1, 31)
            val safeHour = hour.coerceIn(0, 23)
            val safeMinute = minute.coerceIn(0, 59)
            return byteArrayOf(
                ((safeYear shl 2) or (safeMonth shr 2)).toByte(),
                (((safeMonth and 0x03) shl 6) or (safeDay shl 1) or (safeHour shr 4)).toByte(),
                (((safeHour and 0x0F) shl 4) or (safeMinute shr 2)).toByte(),
                ((safeMinute and 0x03) shl 6).toByte(),
            )
        }

        /**
         * Returns an empty array for null or empty text or a non-positive limit; otherwise the
         * text is cut to at most maxBytes with substringMaxBytes and encoded as UTF-8.
         */
        fun encodeText(text: String?, maxBytes: Int): ByteArray {
            if (text.isNullOrEmpty() || maxBytes <= 0) return ByteArray(0)
            return text.substringMaxBytes(maxBytes)?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        }
    }

    init {
        // A null bufferSize means the minimum; a smaller value logs a warning and throws
        // IllegalArgumentException before any state is set.
        val size = bufferSize ?: MIN_BUFFER_SIZE
        if (size < MIN_BUFFER_SIZE) {
            Timber.tag(TAG)
                .w("bufferSize=$size too small for new schedule, require at least $MIN_BUFFER_SIZE")
            throw IllegalArgumentException("bufferSize($size) too small for new schedule, require at least $MIN_BUFFER_SIZE")
        }
        this.packetSizeLimit = size
        this.maxNumber = maxNumber

        Timber.tag(TAG).i("bufferSize=$bufferSize, packetSizeLimit=$packetSizeLimit, maxNumber=$maxNumber")
    }

    override fun encode(index: Int, item: FcNewSchedule): ByteArray {
        return encodeSchedule(index, item)
    }

    override fun toPacket(bytes: ByteArray): FcProtocolPacket {
        return FcProtocolPacket(0x08, 0xC2.toByte(), bytes)
    }
}
