// Stand-in for the glasses/watch vendor SDK's health data entities (com.base.sdk.entity.data), not
// served: plain data, timestamps in milliseconds.
package com.base.sdk.entity.data

data class WmBatteryInfo(val isCharge: Boolean, val currValue: Int)

/** What one sync of a kind of data brought. */
data class WmSyncData<T>(val value: List<T>)

data class WmStepData(val timestamp: Long, val step: Int)
/** Metres. */
data class WmDistanceData(val timestamp: Long, val distance: Double)
/** Small calories. */
data class WmCaloriesData(val timestamp: Long, val calorie: Int)
/** Minutes. */
data class WmActivityDurationData(val timestamp: Long, val duration: Int)
data class WmRealtimeRateData(val timestamp: Long, val rate: Int)
data class WmOxygenData(val timestamp: Long, val oxygen: Int)
data class WmStepFrequencyData(val timestamp: Long, val frequency: Int)

/** One night: [wmSleepSummary], and its stages (status 3 awake, 4 REM) in minutes. */
data class WmSleepData(val wmSleepSummary: WmSleepSummary, val wmSleepData: List<WmSleepItem>)

/** [bedTime] and [getUpTime] in minutes from [dateStamp]; [sleepType] 1 a night, else a nap. */
data class WmSleepSummary(
    val dateStamp: Long, val bedTime: Int, val getUpTime: Int, val totalSleepMinutes: Int,
    val deepSleepMinutes: Int, val lightSleepMinutes: Int, val awakeSleepMinutes: Int,
    val remSleepMinutes: Int, val sleepType: Int
)

data class WmSleepItem(val status: Int, val duration: Int)

data class WmSportSummaryData(
    val sportId: Int, val timestamp: Long, val endTime: Long, val duration: Long, val distance: Double,
    val calories: Int, val step: Int,
    val rateWarmUp: Int, val rateFatBurning: Int, val rateAerobic: Int, val rateUnAerobic: Int, val rateLimitTime: Int,
    val maxRate: Int, val minRate: Int, val averageRate: Int,
    val maxStepSpeed: Int, val minStepSpeed: Int, val averageStepSpeed: Int,
    val slowestPace: Int, val fastPace: Int, val averagePace: Int,
    val tenSecondsCaloriesData: List<WmCaloriesData>?, val tenSecondsDistanceData: List<WmDistanceData>?,
    val tenSecondsHeartRate: List<WmRealtimeRateData>?, val tenSecondsStepFrequencyData: List<WmStepFrequencyData>?
)
