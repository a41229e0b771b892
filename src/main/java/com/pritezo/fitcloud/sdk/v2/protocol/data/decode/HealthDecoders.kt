package com.pritezo.fitcloud.sdk.v2.protocol.data.decode

import com.pritezo.fitcloud.sdk.v2.model.data.FcBloodPressureData
import com.pritezo.fitcloud.sdk.v2.model.data.FcBloodPressureMeasureData
import com.pritezo.fitcloud.sdk.v2.model.data.FcEcgData
import com.pritezo.fitcloud.sdk.v2.model.data.FcGameData
import com.pritezo.fitcloud.sdk.v2.model.data.FcHRVData
import com.pritezo.fitcloud.sdk.v2.model.data.FcHeartRateData
import com.pritezo.fitcloud.sdk.v2.model.data.FcMoodData
import com.pritezo.fitcloud.sdk.v2.model.data.FcOxygenData
import com.pritezo.fitcloud.sdk.v2.model.data.FcPressureData
import com.pritezo.fitcloud.sdk.v2.model.data.FcRespiratoryRateData
import com.pritezo.fitcloud.sdk.v2.protocol.ProtocolPacketCodec
import com.pritezo.fitcloud.sdk.v2.protocol.data.SyncDataParser
import com.pritezo.wearkit.base.utils.BytesUtil
import java.util.GregorianCalendar

/*
 * The decoders of the health values. A value measured in the background comes at the block's
 * interval (one byte per item, 0 when nothing was measured); a value measured on demand carries
 * its own time in its first four bytes.
 */

/** A one-byte value at each interval; 0 means nothing was measured. */
abstract class ByteValueDecoder<T : Any> : DataDecoder<T>() {
    override fun getPacketSize(): Int = 1

    abstract fun create(time: Long, value: Int): T

    override fun decode(time: Long, itemPacket: ByteArray) {
        if (time > baseTime) return
        val value = itemPacket[0].toInt() and 0xFF
        if (value > 0) items.add(create(time, value))
    }
}

/** A one-byte value measured on demand, after its own time. */
abstract class TimedByteValueDecoder<T : Any> : DataDecoder<T>() {
    private val calendar = GregorianCalendar()

    override fun getPacketSize(): Int = 5

    abstract fun create(time: Long, value: Int): T

    override fun decode(time: Long, itemPacket: ByteArray) {
        val itemTime = ProtocolPacketCodec.parseSecondTimestamp(itemPacket, 0, calendar)
        if (itemTime > baseTime) return
        val value = itemPacket[4].toInt() and 0xFF
        if (value > 0) items.add(create(itemTime, value))
    }
}

class HeartRateDecoder : ByteValueDecoder<FcHeartRateData>() {
    override fun create(time: Long, value: Int) = FcHeartRateData(time, value)
}

class HeartRateMeasureDecoder : TimedByteValueDecoder<FcHeartRateData>() {
    override fun create(time: Long, value: Int) = FcHeartRateData(time, value)
}

class OxygenDecoder : ByteValueDecoder<FcOxygenData>() {
    override fun create(time: Long, value: Int) = FcOxygenData(time, value)
}

class OxygenMeasureDecoder : TimedByteValueDecoder<FcOxygenData>() {
    override fun create(time: Long, value: Int) = FcOxygenData(time, value)
}

class PressureDecoder : ByteValueDecoder<FcPressureData>() {
    override fun create(time: Long, value: Int) = FcPressureData(time, value)
}

class PressureMeasureDecoder : TimedByteValueDecoder<FcPressureData>() {
    override fun create(time: Long, value: Int) = FcPressureData(time, value)
}

class RespiratoryRateDecoder : ByteValueDecoder<FcRespiratoryRateData>() {
    override fun create(time: Long, value: Int) = FcRespiratoryRateData(time, value)
}

class RespiratoryRateMeasureDecoder : TimedByteValueDecoder<FcRespiratoryRateData>() {
    override fun create(time: Long, value: Int) = FcRespiratoryRateData(time, value)
}

class MoodDecoder : ByteValueDecoder<FcMoodData>() {
    override fun create(time: Long, value: Int) = FcMoodData(time, value)
}

class HrvDecoder : ByteValueDecoder<FcHRVData>() {
    override fun create(time: Long, value: Int) = FcHRVData(time, value)
}

/** Systolic then diastolic pressure at each interval. */
class BloodPressureDecoder : DataDecoder<FcBloodPressureData>() {
    override fun getPacketSize(): Int = 2

    override fun decode(time: Long, itemPacket: ByteArray) {
        if (time > baseTime) return
        val sbp = itemPacket[0].toInt() and 0xFF
        val dbp = itemPacket[1].toInt() and 0xFF
        if (sbp > 0 && dbp > 0) items.add(FcBloodPressureData(time, sbp, dbp))
    }
}

/** A measured blood pressure after its own time; with an air pump the heart rate follows. */
class BloodPressureMeasureDecoder(private val withHeartRate: Boolean) : DataDecoder<FcBloodPressureMeasureData>() {
    private val calendar = GregorianCalendar()

    override fun getPacketSize(): Int = if (withHeartRate) 7 else 6

    override fun decode(time: Long, itemPacket: ByteArray) {
        val itemTime = ProtocolPacketCodec.parseSecondTimestamp(itemPacket, 0, calendar)
        if (itemTime > baseTime) return
        val sbp = itemPacket[4].toInt() and 0xFF
        val dbp = itemPacket[5].toInt() and 0xFF
        val heartRate = if (withHeartRate) itemPacket[6].toInt() and 0xFF else 0
        if (sbp > 0 && dbp > 0) items.add(FcBloodPressureMeasureData(itemTime, sbp, dbp, heartRate))
    }
}

/** One game played: its time, kind, seconds played, score and level. */
class GameDecoder : DataDecoder<FcGameData>() {
    private val calendar = GregorianCalendar()

    override fun getPacketSize(): Int = 12

    override fun decode(time: Long, itemPacket: ByteArray) {
        val itemTime = ProtocolPacketCodec.parseSecondTimestamp(itemPacket, 0, calendar)
        if (itemTime > baseTime) return
        items.add(
            FcGameData(
                itemTime,
                itemPacket[4].toInt() and 0xFF,
                BytesUtil.bytes2Int(itemPacket, 5, 2, true),
                BytesUtil.bytes2Int(itemPacket, 7, 4, true),
                itemPacket[11].toInt() and 0xFF,
            )
        )
    }
}

/**
 * One ECG recording per block: the items are its samples (2 bytes each, big-endian) and the
 * block's interval byte is the sampling rate in Hz.
 */
class EcgDecoder : DataDecoder<FcEcgData>() {
    private val samples = ArrayList<Int>()

    override fun getPacketSize(): Int = 2

    override fun onHeader(header: SyncDataParser.DataHeader) {
        samples.clear()
    }

    override fun decode(time: Long, itemPacket: ByteArray) {
        samples.add(BytesUtil.bytes2Short(itemPacket, 0, 2, true).toInt())
    }

    override fun onHeaderEnd(header: SyncDataParser.DataHeader) {
        if (header.time > baseTime || samples.isEmpty()) return
        items.add(FcEcgData(header.time, (header.timestamp / 60_000L).toInt(), samples.toIntArray()))
    }
}
