package com.pritezo.fitcloud.sdk.v2.protocol.data

import com.pritezo.fitcloud.sdk.v2.model.config.ParserExtraConfig
import com.pritezo.fitcloud.sdk.v2.model.data.FcGpsData
import com.pritezo.fitcloud.sdk.v2.model.data.FcSportData
import com.pritezo.fitcloud.sdk.v2.model.data.FcSportHeartRateItem
import com.pritezo.fitcloud.sdk.v2.model.data.FcSportItem
import com.pritezo.fitcloud.sdk.v2.model.data.FcSyncData
import com.pritezo.fitcloud.sdk.v2.protocol.ProtocolPacketCodec
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.DataDecoder
import com.pritezo.wearkit.base.utils.BytesUtil
import java.util.GregorianCalendar

/** Turns the sync blocks of tracks and sports, which do not hold one value per item, into records. */
object SyncDataConverter {

    /** GPS: at each interval the longitude and latitude (floats) and the altitude in meters (2 bytes). */
    fun convertGps(syncData: FcSyncData): List<FcGpsData> {
        return SyncDataParser.parse(syncData, object : DataDecoder<FcGpsData>() {
            override fun getPacketSize(): Int = 10

            override fun decode(time: Long, itemPacket: ByteArray) {
                if (time > baseTime) return
                val lng = java.lang.Float.intBitsToFloat(BytesUtil.bytes2Int(itemPacket, 0, 4, true))
                val lat = java.lang.Float.intBitsToFloat(BytesUtil.bytes2Int(itemPacket, 4, 4, true))
                items.add(FcGpsData(time, lng.toDouble(), lat.toDouble(), BytesUtil.bytes2Short(itemPacket, 8, 2, true).toInt()))
            }
        })
    }

    /**
     * Sports: one block each, not in the common layout. The block holds the start time (4 bytes),
     * the sport type (1), duration in seconds, distance in meters, calories (cal) and steps (4 bytes
     * each), the count of points, the points (duration, distance, steps 4 bytes each, calories
     * 2 bytes) and, after them, heart rates (duration 4 bytes, rate 1 byte) to the block's end.
     */
    fun convertSport(syncData: FcSyncData, parserExtraConfig: ParserExtraConfig?): List<FcSportData> {
        val calendar = GregorianCalendar()
        val result = ArrayList<FcSportData>()
        for (block in syncData.data) {
            if (block == null || block.size < HEADER_SIZE) continue
            val start = ProtocolPacketCodec.parseSecondTimestamp(block, 0, calendar)
            val type = block[4].toInt() and 0xFF
            val duration = BytesUtil.bytes2Int(block, 5, 4, true)
            val distanceMeters = BytesUtil.bytes2Int(block, 9, 4, true)
            val calories = BytesUtil.bytes2Int(block, 13, 4, true) / 1000f
            val steps = BytesUtil.bytes2Int(block, 17, 4, true)
            val count = block[21].toInt() and 0xFF
            var offset = HEADER_SIZE
            val points = ArrayList<FcSportItem>(count)
            for (i in 0 until count) {
                if (offset + POINT_SIZE > block.size) break
                points.add(
                    FcSportItem(
                        BytesUtil.bytes2Int(block, offset, 4, true),
                        BytesUtil.bytes2Int(block, offset + 4, 4, true),
                        BytesUtil.bytes2Int(block, offset + 12, 2, true) / 10f,
                        BytesUtil.bytes2Int(block, offset + 8, 4, true),
                    )
                )
                offset += POINT_SIZE
            }
            val heartRates = ArrayList<FcSportHeartRateItem>()
            while (offset + 5 <= block.size) {
                heartRates.add(FcSportHeartRateItem(BytesUtil.bytes2Int(block, offset, 4, true), block[offset + 4].toInt() and 0xFF))
                offset += 5
            }
            // The device's sport configuration tells whether the distance is kept in 10 m units.
            val extraUnit = parserExtraConfig?.config ?: 0
            result.add(
                FcSportData(
                    start,
                    type,
                    duration,
                    (if (extraUnit and 0x01 != 0) distanceMeters * 10 else distanceMeters) / 1000f,
                    if (extraUnit and 0x01 != 0) distanceMeters * 10 else distanceMeters,
                    calories,
                    steps,
                    points,
                    start.toString(),
                    null,
                    heartRates,
                )
            )
        }
        return result
    }

    private const val HEADER_SIZE = 22
    private const val POINT_SIZE = 14
}
