/*
 * Holds one batch of synced raw bytes tagged with a numeric type, and turns it into typed records.
 * Every to-method first requires that type matches, so a caller must pick the method for the
 * batch's type or get an IllegalArgumentException. Most methods hand the whole object to
 * SyncDataParser together with a decoder, and some decoders are set up from feature flags in
 * deviceInfo. GPS and sport data go through SyncDataConverter instead. Daily HRV, resting heart
 * rate and today's totals are decoded right here from fixed byte layouts in data.
 */
package com.pritezo.fitcloud.sdk.v2.model.data

import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.config.ParserExtraConfig
import com.pritezo.fitcloud.sdk.v2.protocol.ProtocolPacketCodec
import com.pritezo.fitcloud.sdk.v2.protocol.data.SyncDataConverter
import com.pritezo.fitcloud.sdk.v2.protocol.data.SyncDataParser
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.BloodPressureDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.BloodPressureMeasureDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.EcgDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.GameDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.HeartRateDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.HeartRateMeasureDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.HrvDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.MoodDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.OxygenDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.OxygenMeasureDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.PressureDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.PressureMeasureDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.RespiratoryRateDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.RespiratoryRateMeasureDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.SleepDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.StepDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.TemperatureDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.TemperatureTimeDecoder
import com.pritezo.fitcloud.sdk.v2.protocol.data.decode.VitalityDecoder
import com.pritezo.wearkit.base.utils.BytesUtil

import java.util.GregorianCalendar

/**
 * data is a list of nullable chunks; the inline decoders read only entries 0 and 1, while parsers
 * and converters receive this whole object.
 */
class FcSyncData(
    val type: Int,
    val data: List<ByteArray?>,
    val deviceInfo: FcDeviceInfo,
    private val parserExtraConfig: ParserExtraConfig?,
) {
    companion object {
        /**
         * toEcg checks the type against this local constant rather than against an FcSyncDataType
         * value.
         */
        const val ECG_TYPE = 7
    }

    fun toBloodPressure(): List<FcBloodPressureData> {
        require(type == FcSyncDataType.BLOOD_PRESSURE)
        return SyncDataParser.parse(this, BloodPressureDecoder())
    }

    fun toBloodPressureMeasure(): List<FcBloodPressureMeasureData> {
        require(type == FcSyncDataType.BLOOD_PRESSURE_MEASURE)
        // The decoder is told whether the device reports the blood-pressure air pump feature, so
        // identical bytes may decode differently from one device to another.
        return SyncDataParser.parse(this, BloodPressureMeasureDecoder(deviceInfo.isSupportFeature(FcDeviceInfo.Feature.BLOOD_PRESSURE_AIR_PUMP)))
    }

    fun toEcg(): List<FcEcgData> {
        require(type == ECG_TYPE)
        return SyncDataParser.parse(this, EcgDecoder())
    }

    fun toGame(): List<FcGameData> {
        require(type == FcSyncDataType.GAME)
        return SyncDataParser.parse(this, GameDecoder())
    }

    fun toGps(): List<FcGpsData> {
        require(type == FcSyncDataType.GPS)
        return SyncDataConverter.convertGps(this)
    }

    fun toHRV(): List<FcHRVData> {
        require(type == FcSyncDataType.HRV)
        return SyncDataParser.parse(this, HrvDecoder())
    }

    fun toHRVDaily(): List<FcHRVDaily>? {
        require(type == FcSyncDataType.HRV_DAILY)
        // Returns null, not an empty list, when the first chunk is missing or empty or the record
        // length is too small; a valid length with too few bytes still yields an empty list.
        val data = data.getOrNull(0) ?: return null
        if (data.isEmpty()) return null
        // The first byte holds the length of each record
        val itemLen = data[0].toInt() and 0xFF
        // A length below 7 rejects the whole batch; longer records are accepted, and their bytes
        // past offset 5 are skipped because index advances by itemLen.
        if (itemLen < 7) return null
        val result = ArrayList<FcHRVDaily>()
        val calendar = GregorianCalendar()
        // Records start just after the length byte, and only whole records are read: with itemLen
        // 7 and 15 bytes, records at 1 and 8 are decoded (8+7=15), while a 14-byte array yields
        // only the first.
        var index = 1
        while (index + itemLen <= data.size) {
            // The date takes the first two bytes of a record, since the next field is read at
            // index+2; one calendar is reused for every record.
            val timestampMs = ProtocolPacketCodec.parseDateOnly(data, index, calendar)
            val ppg = data[index + 2].toInt() and 0xFF
            val temperature = data[index + 3].toInt() and 0xFF
            val rhythmIndex = data[index + 4].toInt() and 0xFF
            val status = data[index + 5].toInt() and 0xFF
            result.add(FcHRVDaily(timestampMs, ppg, temperature, rhythmIndex, status))
            index += itemLen
        }
        // Sorting puts the results in ascending timestamp order whatever order the device sent
        // them in.
        if (result.size > 1) {
            result.sortBy { it.timestamp }
        }
        return result
    }

    fun toHeartRate(): List<FcHeartRateData> {
        require(type == FcSyncDataType.HEART_RATE)
        return SyncDataParser.parse(this, HeartRateDecoder())
    }

    fun toHeartRateMeasure(): List<FcHeartRateData> {
        require(type == FcSyncDataType.HEART_RATE_MEASURE)
        return SyncDataParser.parse(this, HeartRateMeasureDecoder())
    }

    fun toHeartRateResting(): List<FcHeartRateData>? {
        require(type == FcSyncDataType.HEART_RATE_RESTING)
        // Null only when there is no first chunk; an empty chunk gives an empty list.
        val data = data.getOrNull(0) ?: return null
        val result = ArrayList<FcHeartRateData>(data.size / 5)
        val calendar = GregorianCalendar()
        var index = 0
        // Records are 5 bytes: a 4-byte timestamp, then one unsigned rate byte (0xB4 gives 180).
        // With 12 bytes, records at 0 and 5 are read and the last 2 bytes are dropped.
        while (index + 5 <= data.size) {
            val timestamp = ProtocolPacketCodec.parseSecondTimestamp(data, index, calendar)
            val rate = data[index + 4].toInt() and 0xFF
            result.add(FcHeartRateData(timestamp, rate))
            index += 5
        }
        return result
    }

    fun toMood(): List<FcMoodData> {
        require(type == FcSyncDataType.MOOD)
        return SyncDataParser.parse(this, MoodDecoder())
    }

    fun toOxygen(): List<FcOxygenData> {
        require(type == FcSyncDataType.OXYGEN)
        return SyncDataParser.parse(this, OxygenDecoder())
    }

    fun toOxygenMeasure(): List<FcOxygenData> {
        require(type == FcSyncDataType.OXYGEN_MEASURE)
        return SyncDataParser.parse(this, OxygenMeasureDecoder())
    }

    fun toPressure(): List<FcPressureData> {
        require(type == FcSyncDataType.PRESSURE)
        return SyncDataParser.parse(this, PressureDecoder())
    }

    fun toPressureMeasure(): List<FcPressureData> {
        require(type == FcSyncDataType.PRESSURE_MEASURE)
        return SyncDataParser.parse(this, PressureMeasureDecoder())
    }

    @Deprecated("No device support anymore")
    fun toRespiratoryRate(): List<FcRespiratoryRateData> {
        // Deprecated, but the type check and decoding still run as normal.
        require(type == FcSyncDataType.RESPIRATORY_RATE)
        return SyncDataParser.parse(this, RespiratoryRateDecoder())
    }

    @Deprecated("No device support anymore")
    fun toRespiratoryRateMeasure(): List<FcRespiratoryRateData> {
        require(type == FcSyncDataType.RESPIRATORY_RATE_MEASURE)
        return SyncDataParser.parse(this, RespiratoryRateMeasureDecoder())
    }

    fun toSleep(): List<FcSleepData> {
        require(type == FcSyncDataType.SLEEP)
        // The decoder gets the device's new sleep protocol, nap and REM flags; the fourth argument
        // is always false here.
        return SyncDataParser.parse(this, SleepDecoder(
            deviceInfo.isSupportFeature(FcDeviceInfo.Feature.NEW_SLEEP_PROTOCOL),
            deviceInfo.isSupportFeature(FcDeviceInfo.Feature.SLEEP_NAP),
            deviceInfo.isSupportFeature(FcDeviceInfo.Feature.SLEEP_REM),
            false
        ))
    }

    fun toSport(): List<FcSportData> {
        require(type == FcSyncDataType.SPORT)
        // The only method that passes parserExtraConfig on.
        return SyncDataConverter.convertSport(this, parserExtraConfig)
    }

    fun toStep(): List<FcStepData> {
        require(type == FcSyncDataType.STEP)
        // Step decoding depends on the device's extra step data and activity sport duration flags.
        return SyncDataParser.parse(this, StepDecoder(
            deviceInfo.isSupportFeature(FcDeviceInfo.Feature.STEP_EXTRA),
            deviceInfo.isSupportFeature(FcDeviceInfo.Feature.ACTIVITY_SPORT_DURATION)
        ))
    }

    fun toTemperature(): List<FcTemperatureData> {
        require(type == FcSyncDataType.TEMPERATURE)
        return SyncDataParser.parse(this, TemperatureDecoder())
    }

    fun toTemperatureMeasure(): List<FcTemperatureData> {
        require(type == FcSyncDataType.TEMPERATURE_MEASURE)
        // Measured temperatures use TemperatureTimeDecoder rather than the decoder used by
        // toTemperature.
        return SyncDataParser.parse(this, TemperatureTimeDecoder())
    }

    fun toTodayTotal(): FcTodayTotalData? {
        require(type == FcSyncDataType.TODAY_TOTAL)
        // Entry 0 holds the totals and entry 1 the time, so both must be present in the list.
        if (this.data.size < 2) return null
        val data = this.data[0]
        // 30 bytes is the minimum that covers six 4-byte fields and three 2-byte fields.
        if (data == null || data.size < 30) return null
        // The !! throws NullPointerException if the second entry is null, because only the list
        // size was checked.
        val time0 = BytesUtil.bytes2Long(this.data[1]!!, true)
        // The 4-byte fields are at offsets 0, 4, 8, 12, 16 and 20, and the 2-byte fields at 24, 26
        // and 28, all decoded with the same flag as the time.
        return FcTodayTotalData(
            time0,
            BytesUtil.bytes2Int(data, 0, 4, true),
            BytesUtil.bytes2Int(data, 4, 4, true),
            BytesUtil.bytes2Int(data, 8, 4, true),
            BytesUtil.bytes2Int(data, 12, 4, true),
            BytesUtil.bytes2Int(data, 16, 4, true),
            BytesUtil.bytes2Int(data, 20, 4, true),
            BytesUtil.bytes2Int(data, 24, 2, true),
            BytesUtil.bytes2Int(data, 26, 2, true),
            BytesUtil.bytes2Int(data, 28, 2, true),
            if (data.size >= 32) {
                ((data[30].toInt() and 0xFF) shl 8) or (data[31].toInt() and 0xFF)
            } else {
                // Bytes 30–31 are combined high byte first, so 0x01 0x2C gives 300; a 30- or
                // 31-byte payload gets 0 for this field.
                0
            }
        )
    }

    fun toVitality(): List<FcVitalityData> {
        // Vitality records are decoded by VitalityDecoder through the shared parser path.
        require(type == FcSyncDataType.VITALITY)
        return SyncDataParser.parse(this, VitalityDecoder())
    }
}
