package com.pritezo.fitcloud.sdk.v2.protocol.data.decode

import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.data.FcSleepData
import com.pritezo.fitcloud.sdk.v2.protocol.ProtocolPacketCodec
import com.pritezo.fitcloud.sdk.v2.protocol.data.SyncDataParser
import com.pritezo.fitcloud.sdk.v2.utils.SleepSegment
import com.pritezo.fitcloud.sdk.v2.utils.Util
import java.util.GregorianCalendar

/**
 * Sleep: one block per night, one status byte per interval (0 none, 1 deep, 2 light, 3 awake,
 * 4 REM). Each block becomes one [FcSleepData] of the day it ends on; with [isSupportSleepNap] the
 * daytime naps are kept too, and the night's score and efficiency come from the sync supplement.
 */
class SleepDecoder(
    private val isSupportRem: Boolean,
    private val isSupportSleepNap: Boolean,
    private val isSupportScore: Boolean,
    private val isRaw: Boolean,
) : DataDecoder<FcSleepData>() {

    private var segment: SleepSegment? = null
    private var interval = 0L

    override fun getPacketSize(): Int = 1

    override fun onHeader(header: SyncDataParser.DataHeader) {
        interval = header.timestamp
        segment = SleepSegment((header.timestamp * 2).toInt(), null)
    }

    override fun decode(time: Long, itemPacket: ByteArray) {
        val status = itemPacket[0].toInt() and 0xFF
        if (status == 0 || time > baseTime) return
        // Without REM support a REM value is light sleep.
        val realStatus = if (status == 4 && !isSupportRem && !isRaw) 2 else status
        segment?.addItem(realStatus, time, time + interval)
    }

    override fun onHeaderEnd(header: SyncDataParser.DataHeader) {
        val night = segment ?: return
        segment = null
        if (night.items.isEmpty()) return
        val day = Util.getStartOfDay(night.endTime)
        val supplement = if (isSupportScore) SyncSupplementDecoder.supplementOf(day) else null
        items.add(
            FcSleepData(
                day,
                night.items.toList(),
                isSupportSleepNap,
                supplement?.first ?: 0,
                supplement?.second ?: 0,
            )
        )
    }
}

/**
 * The sleep supplement (sync type 22): the score and efficiency of each night, read before the
 * sleep data and used by [SleepDecoder]. Each block holds 4-byte records: the date (2 bytes, see
 * [ProtocolPacketCodec.parseDateOnly]), the score and the efficiency.
 */
object SyncSupplementDecoder {

    @Volatile
    private var supplement: Map<Long, Pair<Int, Int>>? = null

    fun setSupplement(value: Map<Long, Pair<Int, Int>>?) {
        supplement = value
    }

    fun decode(blocks: List<ByteArray?>?, deviceInfo: FcDeviceInfo) {
        val calendar = GregorianCalendar()
        val result = HashMap<Long, Pair<Int, Int>>()
        blocks?.forEach { block ->
            if (block == null) return@forEach
            var index = 0
            while (index + 4 <= block.size) {
                val day = ProtocolPacketCodec.parseDateOnly(block, index, calendar)
                result[day] = Pair(block[index + 2].toInt() and 0xFF, block[index + 3].toInt() and 0xFF)
                index += 4
            }
        }
        supplement = if (deviceInfo.isSimulated()) null else result
    }

    /** The score and efficiency of the night that ends on [day] (start of day, ms). */
    fun supplementOf(day: Long): Pair<Int, Int>? = supplement?.get(day)
}
