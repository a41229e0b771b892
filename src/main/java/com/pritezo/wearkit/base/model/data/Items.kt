package com.pritezo.wearkit.base.model.data

import androidx.annotation.Keep
import androidx.room.ColumnInfo

@Keep
data class HeartRateItem(
    @ColumnInfo(name = "timestamp") override val timestampSeconds: Long,
    @ColumnInfo(name = "avg") val heartRate: Int,
) : ITimestampSeconds

@Keep
data class BloodOxygenItem(
    @ColumnInfo(name = "timestamp") override val timestampSeconds: Long,
    @ColumnInfo(name = "avg") val oxygen: Int,
) : ITimestampSeconds

/** Systolic ([sbp]) and diastolic ([dbp]) pressure in mmHg. */
@Keep
data class BloodPressureItem(
    @ColumnInfo(name = "timestamp") override val timestampSeconds: Long,
    @ColumnInfo(name = "max") val sbp: Int,
    @ColumnInfo(name = "min") val dbp: Int,
) : ITimestampSeconds

@Keep
data class HRVItem(
    @ColumnInfo(name = "timestamp") override val timestampSeconds: Long,
    @ColumnInfo(name = "hrvAvg") val hrv: Int,
) : ITimestampSeconds

/** Stress level. */
@Keep
data class PressureItem(
    @ColumnInfo(name = "timestamp") override val timestampSeconds: Long,
    @ColumnInfo(name = "avg") val pressure: Int,
) : ITimestampSeconds

/** Body and skin (wrist) temperature in °C. */
@Keep
data class TemperatureItem(
    @ColumnInfo(name = "timestamp") override val timestampSeconds: Long,
    @ColumnInfo(name = "max") val bodyTemperature: Float,
    @ColumnInfo(name = "min") val skinTemperature: Float,
) : ITimestampSeconds

/** Seconds spent in each heart rate zone during a sport. */
@Keep
data class HeartRateDuration(
    val warmUp: Int = 0,
    val fatBurning: Int = 0,
    val aerobic: Int = 0,
    val anaerobic: Int = 0,
    val heartLimit: Int = 0,
)

@Keep
data class IntMaxMinAvg(
    val max: Int = 0,
    val min: Int = 0,
    val avg: Int = 0,
) {
    /** Whether any value was measured. */
    val isValid: Boolean get() = max > 0 || min > 0 || avg > 0

    companion object {
        /**
         * Speed in km/h from pace in seconds per km: the fastest pace (the smallest) gives the
         * highest speed; a pace of 0 gives speed 0.
         */
        @JvmStatic
        fun pace2Speed(pace: IntMaxMinAvg): FloatMaxMinAvg {
            fun speed(secondsPerKm: Int): Float = if (secondsPerKm > 0) 3600f / secondsPerKm else 0f
            return FloatMaxMinAvg(max = speed(pace.min), min = speed(pace.max), avg = speed(pace.avg))
        }
    }
}

@Keep
data class FloatMaxMinAvg(
    val max: Float = 0f,
    val min: Float = 0f,
    val avg: Float = 0f,
) {
    /** Whether any value was measured. */
    val isValid: Boolean get() = max > 0f || min > 0f || avg > 0f
}

/*
 * The items above are also read back from the data-share database: the column names are those of
 * the queries in DataShareDao.
 */

/**
 * The type of a sport (running, cycling, ...), as the device numbers it.
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FUNCTION, AnnotationTarget.TYPE)
annotation class SportType
