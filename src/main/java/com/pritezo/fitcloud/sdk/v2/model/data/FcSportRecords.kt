package com.pritezo.fitcloud.sdk.v2.model.data

/** A point of a sport: time since its start (seconds) and the totals reached then. */
data class FcSportItem(val duration: Int, val distanceMeters: Int, val calories: Float, val steps: Int)

/** A heart rate during a sport, at [duration] seconds since its start. */
data class FcSportHeartRateItem(val duration: Int, val heartRate: Int)

/** Swimming: pool laps, strokes and style. */
data class FcSwimData(val trips: Int, val strokes: Int, val style: Int, val poolLength: Int)

/** Rope skipping: jumps, trips of the rope and the longest run. */
data class FcRopeSkippingData(val count: Int, val tripRope: Int, val maxJump: Int)

/** Rowing machine: strokes and stroke rates per minute. */
data class FcRowingMachineData(val count: Int, val avgFreq: Int, val maxFreq: Int, val minFreq: Int)

/** Averages and extremes of a sport. */
data class FcSportDetail(
    val avgHeartRate: Int,
    val maxHeartRate: Int,
    val minHeartRate: Int,
    val avgPace: Int,
    val avgStepFrequency: Int,
)

/** The state of the sport running on the watch at [timestamp] (seconds). */
data class FcSportRealTimeStatus(val sportTimeId: Int, val status: Int)

/** The live values of the sport running on the watch; speed in km/h, pace in minutes per km. */
data class FcSportRealTimeData(
    val timestamp: Int,
    val duration: Int,
    val heartRate: Int,
    val distance: Int,
    val steps: Int,
    val speed: Float,
    val calories: Int,
    val altitude: Int,
    val pace: Float,
)
