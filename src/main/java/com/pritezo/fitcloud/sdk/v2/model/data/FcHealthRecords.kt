package com.pritezo.fitcloud.sdk.v2.model.data

/** Heart rate in beats per minute. */
class FcHeartRateData(timestamp: Long, val heartRate: Int) : FcTimestampData(timestamp) {
    override fun toString() = "FcHeartRateData(timestamp=$timestamp, heartRate=$heartRate)"
}

/** Blood oxygen saturation in percent. */
class FcOxygenData(timestamp: Long, val oxygen: Int) : FcTimestampData(timestamp) {
    override fun toString() = "FcOxygenData(timestamp=$timestamp, oxygen=$oxygen)"
}

/** Stress level. */
class FcPressureData(timestamp: Long, val pressure: Int) : FcTimestampData(timestamp) {
    override fun toString() = "FcPressureData(timestamp=$timestamp, pressure=$pressure)"
}

/** Systolic and diastolic blood pressure in mmHg. */
class FcBloodPressureData(timestamp: Long, val sbp: Int, val dbp: Int) : FcTimestampData(timestamp) {
    override fun toString() = "FcBloodPressureData(timestamp=$timestamp, sbp=$sbp, dbp=$dbp)"
}

/** A blood pressure measured on demand; [heartRate] only from devices with an air pump. */
class FcBloodPressureMeasureData(timestamp: Long, val sbp: Int, val dbp: Int, val heartRate: Int) :
    FcTimestampData(timestamp) {
    override fun toString() = "FcBloodPressureMeasureData(timestamp=$timestamp, sbp=$sbp, dbp=$dbp, heartRate=$heartRate)"
}

/** Body and wrist temperature in degrees Celsius. */
class FcTemperatureData(timestamp: Long, val body: Float, val wrist: Float) : FcTimestampData(timestamp) {
    override fun toString() = "FcTemperatureData(timestamp=$timestamp, body=$body, wrist=$wrist)"
}

/** Breaths per minute. */
class FcRespiratoryRateData(timestamp: Long, val rate: Int) : FcTimestampData(timestamp)

/** Mood level. */
class FcMoodData(timestamp: Long, val mood: Int) : FcTimestampData(timestamp)

/** One ECG recording: its sampling rate and samples. */
class FcEcgData(timestamp: Long, val samplingRate: Int, val items: IntArray) : FcTimestampData(timestamp)

/** One game played on the watch. */
class FcGameData(timestamp: Long, val gameType: Int, val duration: Int, val score: Int, val level: Int) :
    FcTimestampData(timestamp) {
    /** The same as [gameType]. */
    val type: Int get() = gameType

    override fun toString() = "FcGameData(timestamp=$timestamp, gameType=$gameType, duration=$duration, score=$score, level=$level)"
}

/** One point of a GPS track: longitude and latitude in degrees, altitude in meters. */
class FcGpsData(timestamp: Long, val lng: Double, val lat: Double, val altitude: Int) : FcTimestampData(timestamp)

/** Steps in one interval, with distance (km), calories (kcal) and minutes of sport. */
class FcStepData(
    timestamp: Long,
    val step: Int,
    val distance: Float,
    val calories: Float,
    val sportDuration: Int,
) : FcTimestampData(timestamp) {
    override fun toString() =
        "FcStepData(timestamp=$timestamp, step=$step, distance=$distance, calories=$calories, sportDuration=$sportDuration)"
}

/** One sleep stage from [startTime] to [endTime] (milliseconds); [status] 1 deep, 2 light, 3 awake, 4 REM. */
data class FcSleepItem(val status: Int, val startTime: Long, var endTime: Long)

/** The totals of today: steps, distance (m), calories, sleep minutes, heart rates and sport minutes. */
data class FcTodayTotalData(
    val timestamp: Long,
    val step: Int,
    val distance: Int,
    val calorie: Int,
    val deepSleep: Int,
    val lightSleep: Int,
    val awakeSleep: Int,
    val avgHeartRate: Int,
    val maxHeartRate: Int,
    val minHeartRate: Int,
    val sportDuration: Int,
)
