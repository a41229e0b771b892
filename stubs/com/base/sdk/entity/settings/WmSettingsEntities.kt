// Stand-in for the glasses/watch vendor SDK's settings entities (com.base.sdk.entity.settings), not
// served: plain data.
package com.base.sdk.entity.settings

import com.base.sdk.entity.apps.WmContact
import com.base.sdk.entity.common.WmNoDisturb
import com.base.sdk.entity.common.WmTimeFrequency
import com.base.sdk.entity.common.WmTimeRange

data class WmDateTime(val timeZone: String, val timeUtSec: Long, val date: String, val day: String)

data class WmEmergencyCall(val isEnabled: Boolean, val emergencyContacts: MutableList<WmContact>)

data class WmHeartRateAlerts(
    val isEnableHrAutoMeasure: Boolean,
    val maxHeartRate: Int,
    val exerciseHeartRateAlert: HeartRateThresholdAlert,
    val restingHeartRateAlert: HeartRateThresholdAlert,
    val age: Int
) {
    constructor(age: Int) : this(false, 220 - age, HeartRateThresholdAlert(), HeartRateThresholdAlert(), age)

    data class HeartRateThresholdAlert(val threshold: Int = 0, val isEnable: Boolean = false)
}

data class WmSedentaryReminder(
    val isEnabled: Boolean,
    val timeRange: WmTimeRange,
    val frequency: WmTimeFrequency,
    val noDisturbLunchBreak: WmNoDisturb
)

/** Calories in small calories, distance in metres, activity in minutes. */
data class WmSportGoal(val steps: Int, val calories: Int, val distance: Int, val activityDuration: Short)

data class WmUnitInfo(
    val weightUnit: WeightUnit,
    val temperatureUnit: TemperatureUnit,
    val timeFormat: TimeFormat,
    val distanceUnit: DistanceUnit
) {
    enum class WeightUnit { KG, LB }
    enum class TemperatureUnit { CELSIUS, FAHRENHEIT }
    enum class TimeFormat { TWELVE_HOUR, TWENTY_FOUR_HOUR }
    enum class DistanceUnit { KM, MILE }
}

data class WmWristRaise(val isScreenWakeEnabled: Boolean)

/** [sex] 1 male, 0 female. */
data class WmUserInfo(val sex: Int, val age: Int, val height: Float, val weight: Float)
