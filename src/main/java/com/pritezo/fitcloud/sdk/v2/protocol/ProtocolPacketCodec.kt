package com.pritezo.fitcloud.sdk.v2.protocol

import com.pritezo.fitcloud.sdk.exception.FcFormatException
import com.pritezo.fitcloud.sdk.internal.protocol.FcProtocolPacket
import com.pritezo.fitcloud.sdk.v2.features.ByteListParser
import com.pritezo.fitcloud.sdk.v2.features.PowerSaveModeParser
import com.pritezo.fitcloud.sdk.v2.features.PrayerSwitchParser
import com.pritezo.fitcloud.sdk.v2.features.ShortArrayParser
import com.pritezo.fitcloud.sdk.v2.features.SportSpaceParser
import com.pritezo.fitcloud.sdk.v2.features.TwoByteIntPairParser
import com.pritezo.fitcloud.sdk.v2.features.UiInfoParser
import com.pritezo.fitcloud.sdk.v2.features.UnsignedByteArrayParser
import com.pritezo.fitcloud.sdk.v2.features.UnsignedByteListParser
import com.pritezo.fitcloud.sdk.v2.features.WorldClockParser
import com.pritezo.fitcloud.sdk.v2.model.config.FcDeviceInfo
import com.pritezo.fitcloud.sdk.v2.model.data.FcGameData
import com.pritezo.fitcloud.sdk.v2.model.data.FcHealthDataResult
import com.pritezo.fitcloud.sdk.v2.model.settings.FcAlarm
import com.pritezo.fitcloud.sdk.v2.model.settings.FcAlbumShape
import com.pritezo.fitcloud.sdk.v2.model.settings.FcContacts
import com.pritezo.fitcloud.sdk.v2.model.settings.FcHabit
import com.pritezo.fitcloud.sdk.v2.model.settings.FcMedal
import com.pritezo.fitcloud.sdk.v2.model.settings.FcMedalAndSupport
import com.pritezo.fitcloud.sdk.v2.model.settings.FcPowerSaveMode
import com.pritezo.fitcloud.sdk.v2.model.settings.FcPrayerType
import com.pritezo.fitcloud.sdk.v2.model.settings.FcSchedule
import com.pritezo.fitcloud.sdk.v2.model.settings.FcUiInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.FcWeatherForecast
import com.pritezo.fitcloud.sdk.v2.model.settings.FcWeatherToday
import com.pritezo.fitcloud.sdk.v2.model.settings.FcWorldClock
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcDialPushInfo
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcDialSpace
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcLcdShape
import com.pritezo.fitcloud.sdk.v2.model.settings.dial.FcShape
import com.pritezo.fitcloud.sdk.v2.model.settings.game.FcGameSpace
import com.pritezo.fitcloud.sdk.v2.model.settings.sport.FcSportSpace
import com.pritezo.fitcloud.sdk.v2.model.special.FcExerciseGoal
import com.pritezo.fitcloud.sdk.v2.protocol.group.ContactsEncoder
import com.pritezo.fitcloud.sdk.v2.protocol.group.ScheduleEncoder
import com.pritezo.wearkit.base.utils.BytesUtil
import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.TimeZone

/**
 * The key values of the watch's commands: builds the packets the phone sends and reads the ones
 * the device answers. A malformed answer throws [FcFormatException].
 *
 * Times are sent as a packed local date-time of 4 bytes (see [encodeCompactTime]): year since 2000
 * (6 bits), month (4), day (5), hour (5), minute (6), second (6). A date alone takes 2 bytes: year
 * since 2000 (7 bits), month (4), day (5).
 */
object ProtocolPacketCodec {

    // region commands
    private const val GROUP_SETTINGS: Byte = 0x02
    private const val GROUP_USER: Byte = 0x03
    private const val GROUP_HEALTH: Byte = 0x05

    private const val KEY_SET_TIME: Byte = 0x01
    private const val KEY_SET_ALARMS: Byte = 0x02
    private const val KEY_SET_EXERCISE_GOAL: Byte = 0x06
    private const val KEY_SET_SDK_FUNCTION: Byte = 0x07
    private const val KEY_SET_WEATHER: Byte = 0x11
    private const val KEY_SET_CONTACTS: Byte = 0x5A
    private const val KEY_SET_HABITS: Byte = 0x64
    private const val KEY_SET_SCHEDULES: Byte = 0x6A

    private const val KEY_LOGIN: Byte = 0x01
    private const val KEY_LOGIN_RESULT: Byte = 0x02
    private const val KEY_BIND: Byte = 0x03
    private const val KEY_BIND_RESULT: Byte = 0x04

    private const val KEY_SWITCH: Byte = 0x40
    private const val KEY_SPORT_REAL_TIME_STATUS_SET: Byte = 0x46
    private const val KEY_SPORT_DISPLAY_CONFIGS: Byte = 0x4A
    private const val KEY_ECG_START: Byte = 0x60
    private const val KEY_ECG_STOP: Byte = 0x62

    /** The functions this SDK offers, sent to the device on connect. */
    private const val SDK_FUNCTIONS = 0x0F
    // endregion

    // region time
    fun encodeCompactTime(timestamp: Long): ByteArray {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timestamp
        val year = (calendar.get(Calendar.YEAR) - 2000).coerceIn(0, 63)
        val value = (year shl 26) or
            ((calendar.get(Calendar.MONTH) + 1) shl 22) or
            (calendar.get(Calendar.DAY_OF_MONTH) shl 17) or
            (calendar.get(Calendar.HOUR_OF_DAY) shl 12) or
            (calendar.get(Calendar.MINUTE) shl 6) or
            calendar.get(Calendar.SECOND)
        return BytesUtil.int2Bytes(value, true)
    }

    fun encodeCurrentCompactTime(timestamp: Long): ByteArray = encodeCompactTime(timestamp)

    fun encodeTimestampSecondLevel(timestamp: Long): ByteArray = encodeCompactTime(timestamp)

    /** The time packed at [index] of [data], in milliseconds; [calendar] is used for the reading. */
    fun parseSecondTimestamp(data: ByteArray, index: Int, calendar: Calendar): Long {
        if (index + 4 > data.size) throw FcFormatException("time beyond ${data.size}")
        val value = BytesUtil.bytes2Int(data, index, 4, true)
        calendar.clear()
        calendar.set(
            2000 + (value ushr 26 and 0x3F),
            (value ushr 22 and 0x0F) - 1,
            value ushr 17 and 0x1F,
            value ushr 12 and 0x1F,
            value ushr 6 and 0x3F,
            value and 0x3F,
        )
        return calendar.timeInMillis
    }

    fun decodeTimestamp(data: ByteArray, index: Int, calendar: Calendar): Long = parseSecondTimestamp(data, index, calendar)

    /** The start of the day packed in the 2 bytes at [index] of [data], in milliseconds. */
    fun parseDateOnly(data: ByteArray, index: Int, calendar: Calendar): Long {
        if (index + 2 > data.size) throw FcFormatException("date beyond ${data.size}")
        val value = BytesUtil.bytes2Int(data, index, 2, true)
        calendar.clear()
        calendar.set(2000 + (value ushr 9 and 0x7F), (value ushr 5 and 0x0F) - 1, value and 0x1F)
        return calendar.timeInMillis
    }

    private fun encodeDate(year: Int, month: Int, day: Int): ByteArray {
        val value = ((year - 2000).coerceIn(0, 127) shl 9) or ((month + 1) shl 5) or day
        return byteArrayOf((value shr 8).toByte(), value.toByte())
    }

    fun buildSetTimeRequest(timestamp: Long): FcProtocolPacket {
        // The zone offset follows in quarters of an hour.
        val offset = TimeZone.getDefault().getOffset(timestamp) / (15 * 60 * 1000)
        return FcProtocolPacket(GROUP_SETTINGS, KEY_SET_TIME, encodeCompactTime(timestamp) + offset.toByte())
    }

    fun buildSetTimeRequest(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int): FcProtocolPacket {
        val calendar = Calendar.getInstance()
        calendar.set(year, month, day, hour, minute, second)
        return buildSetTimeRequest(calendar.timeInMillis)
    }
    // endregion

    // region auth and connection
    /** Login ([bind] false) or bind of [userId], with the one-time [authCode] when there is one. */
    fun requestAuth(bind: Boolean, authCode: String?, userId: String): FcProtocolPacket {
        val out = ByteArrayOutputStream()
        writeText(out, userId, 64)
        writeText(out, authCode, 32)
        return FcProtocolPacket(GROUP_USER, if (bind) KEY_BIND else KEY_LOGIN, out.toByteArray())
    }

    /** The answer to [requestAuth]; its first byte is the result. */
    fun responseAuth(bind: Boolean): FcProtocolPacket = FcProtocolPacket(GROUP_USER, if (bind) KEY_BIND_RESULT else KEY_LOGIN_RESULT)

    /** The login the production test sends, with no user. */
    fun mockRequestAuth(): FcProtocolPacket = requestAuth(false, null, "")

    fun parseFirstKeyByte(packet: FcProtocolPacket): Byte {
        val data = packet.keyData
        if (data == null || data.isEmpty()) throw FcFormatException(packet)
        return data[0]
    }

    fun buildSetSdkFunction(): FcProtocolPacket = FcProtocolPacket(GROUP_SETTINGS, KEY_SET_SDK_FUNCTION, byteArrayOf(SDK_FUNCTIONS.toByte()))
    // endregion

    // region health
    /** Switches the real-time report of [type] on or off. */
    fun buildSwitchPacket(type: Int, param: Int, enable: Boolean): FcProtocolPacket {
        return FcProtocolPacket(GROUP_HEALTH, KEY_SWITCH, byteArrayOf(type.toByte(), param.toByte(), if (enable) 1 else 0))
    }

    fun buildEcgMeasureStart(samplingRate: Int, durationSec: Int): FcProtocolPacket {
        val data = BytesUtil.short2Bytes(samplingRate.toShort(), true) + BytesUtil.short2Bytes(durationSec.toShort(), true)
        return FcProtocolPacket(GROUP_HEALTH, KEY_ECG_START, data)
    }

    /** Ends the ECG measurement. */
    fun buildSimpleQuery(): FcProtocolPacket = FcProtocolPacket(GROUP_HEALTH, KEY_ECG_STOP)

    /**
     * The latest values: heart rate, oxygen, systolic and diastolic pressure, respiratory rate,
     * stress (a byte each, 0 unmeasured), then body and wrist temperature in hundredths of a
     * degree (2 bytes each).
     */
    fun parseHealthData(packet: FcProtocolPacket, deviceInfo: FcDeviceInfo): FcHealthDataResult {
        val data = packet.keyData
        if (data == null || data.size < 6) throw FcFormatException(packet)
        fun value(index: Int): Int? = (data[index].toInt() and 0xFF).takeIf { it > 0 }
        val withTemperature = data.size >= 10 && deviceInfo.isSupportFeature(FcDeviceInfo.Feature.TEMPERATURE)
        return FcHealthDataResult(
            heartRate = value(0),
            oxygen = value(1),
            sbp = value(2),
            dbp = value(3),
            respiratoryRate = value(4),
            pressure = value(5),
            temperatureBody = if (withTemperature) BytesUtil.bytes2Short(data, 6, 2, true) / 100f else 0f,
            temperatureWrist = if (withTemperature) BytesUtil.bytes2Short(data, 8, 2, true) / 100f else 0f,
        )
    }

    /** Reports the running sport's state: its id (start time), type, state and seconds. */
    fun getSportRealTimeStatusPacket(sportTimeId: Int, type: Int, status: Int, durationSecond: Int): FcProtocolPacket {
        val data = encodeTimestampSecondLevel(sportTimeId * 1000L) +
            byteArrayOf(type.toByte(), status.toByte()) +
            BytesUtil.int2Bytes(durationSecond, true)
        return FcProtocolPacket(GROUP_HEALTH, KEY_SPORT_REAL_TIME_STATUS_SET, data)
    }

    fun getSportRealTimeDisplayConfigsPacket(type: Int): FcProtocolPacket {
        return FcProtocolPacket(GROUP_HEALTH, KEY_SPORT_DISPLAY_CONFIGS, byteArrayOf(type.toByte()))
    }

    /** A count, then that many display items of a byte each. */
    fun decodeSportRealTimeDisplayConfigs(packet: FcProtocolPacket): IntArray = UnsignedByteArrayParser.apply(packet)
    // endregion

    // region alarms and schedules
    fun encodeAlarms(alarms: List<FcAlarm>?): FcProtocolPacket {
        return FcProtocolPacket(GROUP_SETTINGS, KEY_SET_ALARMS, encodeAlarmList(alarms, false))
    }

    fun decodeAlarms(packet: FcProtocolPacket): List<FcAlarm> = decodeAlarmList(packet, false)

    fun parseAlarms(packet: FcProtocolPacket): List<FcAlarm> = decodeAlarms(packet)

    fun encodeSchedules(schedules: List<FcSchedule>?): FcProtocolPacket {
        return FcProtocolPacket(GROUP_SETTINGS, KEY_SET_SCHEDULES, encodeAlarmList(schedules, true))
    }

    @Suppress("UNCHECKED_CAST")
    fun decodeSchedules(packet: FcProtocolPacket): List<FcSchedule> = decodeAlarmList(packet, true) as List<FcSchedule>

    fun parseSchedules(packet: FcProtocolPacket): List<FcSchedule> = decodeSchedules(packet)

    /**
     * A count, then each entry: id, enabled (bit 7) with the repeat days (bits 0-6), the date-time
     * as [ScheduleEncoder.encodeDateTime] packs it, for a schedule its type, and the label
     * (length and UTF-8 bytes, at most 32).
     */
    private fun encodeAlarmList(alarms: List<FcAlarm>?, schedule: Boolean): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(alarms?.size ?: 0)
        alarms?.forEach { alarm ->
            out.write(alarm.id)
            out.write((if (alarm.isEnabled) 0x80 else 0) or (alarm.repeat and 0x7F))
            out.write(ScheduleEncoder.encodeDateTime(alarm.year, alarm.month + 1, alarm.day, alarm.hour, alarm.minute))
            if (schedule) out.write((alarm as? FcSchedule)?.type ?: 0)
            writeText(out, alarm.label, 32)
        }
        return out.toByteArray()
    }

    private fun decodeAlarmList(packet: FcProtocolPacket, schedule: Boolean): List<FcAlarm> {
        val data = packet.keyData ?: return emptyList()
        if (data.isEmpty()) return emptyList()
        val count = data[0].toInt() and 0xFF
        val list = ArrayList<FcAlarm>(count)
        var offset = 1
        repeat(count) {
            val fixed = if (schedule) 8 else 7
            if (offset + fixed > data.size) throw FcFormatException(packet)
            val alarm = if (schedule) FcSchedule(data[offset].toInt() and 0xFF) else FcAlarm(data[offset].toInt() and 0xFF)
            val flags = data[offset + 1].toInt() and 0xFF
            alarm.isEnabled = flags and 0x80 != 0
            alarm.repeat = flags and 0x7F
            val b = IntArray(4) { data[offset + 2 + it].toInt() and 0xFF }
            alarm.year = 2000 + (b[0] ushr 2)
            alarm.month = (((b[0] and 0x03) shl 2) or (b[1] ushr 6)) - 1
            alarm.day = (b[1] ushr 1) and 0x1F
            alarm.hour = ((b[1] and 0x01) shl 4) or (b[2] ushr 4)
            alarm.minute = ((b[2] and 0x0F) shl 2) or (b[3] ushr 6)
            offset += 6
            if (alarm is FcSchedule) {
                alarm.type = data[offset].toInt() and 0xFF
                offset++
            }
            val length = data[offset].toInt() and 0xFF
            if (offset + 1 + length > data.size) throw FcFormatException(packet)
            alarm.label = if (length > 0) String(data, offset + 1, length, Charsets.UTF_8) else null
            offset += 1 + length
            list.add(alarm)
        }
        return list
    }
    // endregion

    // region goals and habits
    /** Steps, distance and calories (4 bytes each), when the goal was set and the sport minutes (2 bytes). */
    fun encodeExerciseGoal(goal: FcExerciseGoal): FcProtocolPacket {
        val data = BytesUtil.int2Bytes(goal.step, true) +
            BytesUtil.int2Bytes(goal.distance, true) +
            BytesUtil.int2Bytes(goal.calorie, true) +
            encodeCompactTime(goal.timestamp) +
            BytesUtil.short2Bytes(goal.sportDuration.toShort(), true)
        return FcProtocolPacket(GROUP_SETTINGS, KEY_SET_EXERCISE_GOAL, data)
    }

    fun decodeExerciseGoal(packet: FcProtocolPacket): FcExerciseGoal {
        val data = packet.keyData
        if (data == null || data.size < 12) throw FcFormatException(packet)
        val timestamp = if (data.size >= 16) parseSecondTimestamp(data, 12, Calendar.getInstance()) else 0L
        return FcExerciseGoal(
            BytesUtil.bytes2Int(data, 0, 4, true),
            BytesUtil.bytes2Int(data, 4, 4, true),
            BytesUtil.bytes2Int(data, 8, 4, true),
            timestamp,
            if (data.size >= 18) BytesUtil.bytes2Int(data, 16, 2, true) else 0,
        )
    }

    /** One packet per habit: the count and index, then the habit as [encodeHabit] writes it. */
    fun encodeHabits(habits: List<FcHabit>?, withAchieveInfo: Boolean): List<FcProtocolPacket> {
        if (habits.isNullOrEmpty()) {
            return listOf(FcProtocolPacket(GROUP_SETTINGS, KEY_SET_HABITS, byteArrayOf(0, 0)))
        }
        return habits.mapIndexed { index, habit ->
            FcProtocolPacket(
                GROUP_SETTINGS, KEY_SET_HABITS,
                byteArrayOf(habits.size.toByte(), index.toByte()) + encodeHabit(habit, withAchieveInfo),
            )
        }
    }

    /**
     * id, type, start (4 bytes), duration (2), repeat, state, goal days reached, their most,
     * task days, linked function, remind minutes, remind advance, with [withAchieveInfo] the month,
     * day and repeat of the latest goal reached, then the name (length and at most 32 bytes).
     */
    fun encodeHabit(habit: FcHabit, withAchieveInfo: Boolean): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(habit.id)
        out.write(habit.type)
        out.write(encodeCompactTime(habit.startTime.time))
        out.write(BytesUtil.short2Bytes(habit.duration.toShort(), true))
        for (value in intArrayOf(
            habit.repeat, habit.state, habit.reachGoalDays, habit.maxReachGoalDays, habit.taskDays,
            habit.associatedFunction, habit.remindDuration, habit.remindAdvance,
        )) {
            out.write(value)
        }
        if (withAchieveInfo) {
            out.write(habit.latestAchieveGoalMonth)
            out.write(habit.latestAchieveGoalDay)
            out.write(habit.achieveGoalRepeat)
        }
        writeText(out, habit.name, 32)
        return out.toByteArray()
    }

    /** Reads a habit written by [encodeHabit] from [offset]; returns it and the offset after it. */
    fun decodeHabit(packet: FcProtocolPacket, data: ByteArray, offset: Int, withAchieveInfo: Boolean): Pair<FcHabit, Int> {
        val fixed = 16 + if (withAchieveInfo) 3 else 0
        if (offset + fixed + 1 > data.size) throw FcFormatException(packet)
        val habit = FcHabit(data[offset].toInt() and 0xFF)
        habit.type = data[offset + 1].toInt() and 0xFF
        habit.startTime = java.util.Date(parseSecondTimestamp(data, offset + 2, Calendar.getInstance()))
        habit.duration = BytesUtil.bytes2Int(data, offset + 6, 2, true)
        fun u8(i: Int) = data[offset + i].toInt() and 0xFF
        habit.repeat = u8(8)
        habit.state = u8(9)
        habit.reachGoalDays = u8(10)
        habit.maxReachGoalDays = u8(11)
        habit.taskDays = u8(12)
        habit.associatedFunction = u8(13)
        habit.remindDuration = u8(14)
        habit.remindAdvance = u8(15)
        var cursor = offset + 16
        if (withAchieveInfo) {
            habit.latestAchieveGoalMonth = u8(16)
            habit.latestAchieveGoalDay = u8(17)
            habit.achieveGoalRepeat = u8(18)
            cursor += 3
        }
        val length = data[cursor].toInt() and 0xFF
        if (cursor + 1 + length > data.size) throw FcFormatException(packet)
        habit.name = if (length > 0) String(data, cursor + 1, length, Charsets.UTF_8) else null
        return habit to cursor + 1 + length
    }
    // endregion

    // region contacts
    fun buildContactsPackets(contacts: List<FcContacts>?): List<FcProtocolPacket> {
        return ContactsEncoder(contacts, false).encode().map { it.packet }
    }
    // endregion

    // region weather
    /** Weather codes the device does not know ([maxCode] is its highest) are sent as unknown. */
    fun resolveCode(code: Int, maxCode: Int): Int = if (code in 0..maxCode) code else 0

    /**
     * The time, the city (length and at most 32 bytes), today's code, temperature, lowest and
     * highest, humidity, UV index and wind force (a byte each), air quality, visibility and pressure
     * (2 bytes each), and with [withForecast] the count of forecast days and each day's code, lowest
     * and highest temperature.
     */
    fun setWeather(
        city: String,
        updateTime: Long,
        today: FcWeatherToday,
        forecasts: List<FcWeatherForecast>?,
        withForecast: Boolean,
        maxCode: Int,
    ): FcProtocolPacket {
        val out = ByteArrayOutputStream()
        out.write(encodeCompactTime(updateTime))
        writeText(out, city, 32)
        for (value in intArrayOf(
            resolveCode(today.weatherCode, maxCode), today.temperature, today.tempMin, today.tempMax,
            today.humidity, today.ultraviolet, today.windForce,
        )) {
            out.write(value)
        }
        out.write(BytesUtil.short2Bytes(today.airQuality.toShort(), true))
        out.write(BytesUtil.short2Bytes(today.visibilityMeters.coerceIn(0, 0xFFFF).toShort(), true))
        out.write(BytesUtil.short2Bytes(today.pressureKpa.toShort(), true))
        if (withForecast) {
            val days = forecasts.orEmpty()
            out.write(days.size)
            days.forEach {
                out.write(resolveCode(it.weatherCode, maxCode))
                out.write(it.lowTemperature)
                out.write(it.highTemperature)
            }
        }
        return FcProtocolPacket(GROUP_SETTINGS, KEY_SET_WEATHER, out.toByteArray())
    }
    // endregion

    // region shapes and dials
    private fun readShape(packet: FcProtocolPacket, data: ByteArray, offset: Int): FcShape {
        if (offset + 6 > data.size) throw FcFormatException(packet)
        val width = BytesUtil.bytes2Int(data, offset + 1, 2, true)
        val height = BytesUtil.bytes2Int(data, offset + 3, 2, true)
        return if (data[offset].toInt() == FcShape.SHAPE_CIRCLE) {
            FcShape.createCircle(width)
        } else {
            FcShape.createRectangle(width, height, data[offset + 5].toInt() and 0xFF)
        }
    }

    /** The screen number, then the shape: type (0 rectangle, 1 circle), width, height (2 bytes each), corners. */
    fun parseLcdShape(packet: FcProtocolPacket): FcLcdShape {
        val data = packet.keyData ?: throw FcFormatException(packet)
        if (data.isEmpty()) throw FcFormatException(packet)
        return FcLcdShape(data[0].toInt() and 0xFF, readShape(packet, data, 1))
    }

    /** The shapes of the screen, the dial and the album picture, as [parseLcdShape] reads one. */
    fun parseAlbumShape(packet: FcProtocolPacket): FcAlbumShape {
        val data = packet.keyData ?: throw FcFormatException(packet)
        return FcAlbumShape(readShape(packet, data, 0), readShape(packet, data, 6), readShape(packet, data, 12))
    }

    /**
     * The screen number, the dial tool version (3 bytes), the dial file version (2), the dial in
     * use, the count of dial places and each place: its kind and its space in KB (2 bytes).
     */
    fun parseDialPush(packet: FcProtocolPacket, lcdShape: FcLcdShape?, deviceInfo: FcDeviceInfo): FcDialPushInfo {
        val data = packet.keyData
        if (data == null || data.size < 8) throw FcFormatException(packet)
        val lcd = data[0].toInt() and 0xFF
        val toolVersion = "${data[1].toInt() and 0xFF}.${data[2].toInt() and 0xFF}.${data[3].toInt() and 0xFF}"
        val count = data[7].toInt() and 0xFF
        if (8 + count * 3 > data.size) throw FcFormatException(packet)
        val spaces = List(count) {
            FcDialSpace(data[8 + it * 3].toInt() and 0xFF, BytesUtil.bytes2Int(data, 9 + it * 3, 2, true))
        }
        val shape = lcdShape?.takeIf { it.lcd == lcd }?.shape ?: FcShape.createFromLcd(lcd)
        return FcDialPushInfo(lcd, toolVersion, BytesUtil.bytes2Int(data, 4, 2, true), data[6].toInt() and 0xFF, spaces, shape)
    }
    // endregion

    // region games, medals and small answers
    /** A count, then each place: game type, skin number and space in KB (2 bytes); a place is named by its index ([FcGameSpace.binFlag]). */
    fun parseGamePush(packet: FcProtocolPacket): List<FcGameSpace> {
        val data = packet.keyData ?: throw FcFormatException(packet)
        if (data.isEmpty()) throw FcFormatException(packet)
        val count = data[0].toInt() and 0xFF
        if (1 + count * 4 > data.size) throw FcFormatException(packet)
        return List(count) {
            val offset = 1 + it * 4
            FcGameSpace(data[offset].toInt() and 0xFF, data[offset + 1].toInt() and 0xFF, BytesUtil.bytes2Int(data, offset + 2, 2, true), it.toByte())
        }
    }

    /** A count, then each best score: the time (4 bytes), game type, score (4 bytes) and level. */
    fun parseGameRecords(packet: FcProtocolPacket): List<FcGameData> {
        val data = packet.keyData ?: throw FcFormatException(packet)
        if (data.isEmpty()) throw FcFormatException(packet)
        val count = data[0].toInt() and 0xFF
        if (1 + count * 10 > data.size) throw FcFormatException(packet)
        val calendar = Calendar.getInstance()
        return List(count) {
            val offset = 1 + it * 10
            FcGameData(
                parseSecondTimestamp(data, offset, calendar),
                data[offset + 4].toInt() and 0xFF,
                0,
                BytesUtil.bytes2Int(data, offset + 5, 4, true),
                data[offset + 9].toInt() and 0xFF,
            )
        }
    }

    /** The medal kinds the device knows (a count, then a byte each), then the medals (a count, then type, number and time). */
    fun parseMedals(packet: FcProtocolPacket): FcMedalAndSupport {
        val data = packet.keyData ?: throw FcFormatException(packet)
        if (data.isEmpty()) throw FcFormatException(packet)
        val supportCount = data[0].toInt() and 0xFF
        if (2 + supportCount > data.size) throw FcFormatException(packet)
        val support = List(supportCount) { data[1 + it].toInt() and 0xFF }
        var offset = 1 + supportCount
        val count = data[offset++].toInt() and 0xFF
        if (offset + count * 6 > data.size) throw FcFormatException(packet)
        val calendar = Calendar.getInstance()
        val medals = List(count) {
            val start = offset + it * 6
            FcMedal(data[start].toInt() and 0xFF, data[start + 1].toInt() and 0xFF, parseSecondTimestamp(data, start + 2, calendar))
        }
        return FcMedalAndSupport(support, medals)
    }

    /** Red, green and blue of the lyric colour. */
    fun parseLyricColors(packet: FcProtocolPacket): List<Int> {
        val data = packet.keyData
        if (data == null || data.size < 3) throw FcFormatException(packet)
        return List(3) { data[it].toInt() and 0xFF }
    }

    fun parseChargingLight(packet: FcProtocolPacket): Boolean {
        val data = packet.keyData
        if (data == null || data.isEmpty()) throw FcFormatException(packet)
        return data[0].toInt() != 0
    }

    fun parseSupportGameTypes(packet: FcProtocolPacket): IntArray = UnsignedByteArrayParser.apply(packet)

    fun parseByteList(packet: FcProtocolPacket): List<Byte> = ByteListParser.apply(packet)

    fun parseShortArray(packet: FcProtocolPacket): IntArray = ShortArrayParser.apply(packet)

    fun parseTwoByteInts(packet: FcProtocolPacket): Pair<Int, Int> = TwoByteIntPairParser.apply(packet)

    fun parseUnsignedByteList(packet: FcProtocolPacket): List<Int> = UnsignedByteListParser.apply(packet)

    fun parseUiInfo(packet: FcProtocolPacket): FcUiInfo = UiInfoParser.apply(packet)

    fun parseWorldClocks(packet: FcProtocolPacket): List<FcWorldClock> = WorldClockParser.apply(packet)

    fun parsePrayerSwitches(packet: FcProtocolPacket): Map<FcPrayerType, Boolean> = PrayerSwitchParser.apply(packet)

    fun parsePowerSaveMode(packet: FcProtocolPacket): FcPowerSaveMode = PowerSaveModeParser.apply(packet)

    fun parseSportSpaces(packet: FcProtocolPacket): List<FcSportSpace> = SportSpaceParser.apply(packet)
    // endregion

    /** Writes the length of [text] (UTF-8, cut to [maxBytes]) and its bytes. */
    private fun writeText(out: ByteArrayOutputStream, text: String?, maxBytes: Int) {
        val bytes = ScheduleEncoder.encodeText(text, maxBytes)
        out.write(bytes.size)
        out.write(bytes)
    }
}
