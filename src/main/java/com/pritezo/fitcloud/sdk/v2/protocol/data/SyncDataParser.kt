package com.pritezo.fitcloud.sdk.v2.protocol.data

import com.pritezo.fitcloud.sdk.v2.model.data.FcSyncData
import com.pritezo.fitcloud.sdk.v2.protocol.ProtocolPacketCodec
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.DataDecoder
import java.util.GregorianCalendar

/**
 * Reads the blocks of synced data. Each block the device sends starts with a 6-byte header: the
 * time of its first item (4 bytes, see [ProtocolPacketCodec.parseSecondTimestamp]) and the minutes
 * between items (2 bytes, big-endian). The items follow, each as long as the decoder's
 * [DataDecoder.getPacketSize]; a short tail is dropped.
 */
object SyncDataParser {

    const val HEADER_SIZE = 6

    /**
     * The header of one block: [time] of its first item and [timestamp], the time between two
     * items (milliseconds).
     */
    class DataHeader(val time: Long, val timestamp: Long)

    fun <T : Any> parse(syncData: FcSyncData, decoder: DataDecoder<T>): List<T> {
        val calendar = GregorianCalendar()
        for (block in syncData.data) {
            if (block == null || block.size < HEADER_SIZE) continue
            val start = ProtocolPacketCodec.parseSecondTimestamp(block, 0, calendar)
            val interval = (((block[4].toInt() and 0xFF) shl 8) or (block[5].toInt() and 0xFF)) * 60_000L
            val header = DataHeader(start, interval)
            decoder.onHeader(header)
            val size = decoder.getPacketSize()
            var offset = HEADER_SIZE
            var time = start
            while (size > 0 && offset + size <= block.size) {
                decoder.decode(time, block.copyOfRange(offset, offset + size))
                offset += size
                time += interval
            }
            decoder.onHeaderEnd(header)
        }
        return decoder.getItemList()
    }
}
