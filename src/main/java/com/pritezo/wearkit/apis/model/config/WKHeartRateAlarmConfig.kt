package com.pritezo.wearkit.apis.model.config

/** The heart rate alarms: during exercise and at rest, each with its bounds. */
data class WKHeartRateAlarmConfig(
    val exercise: WKBaseAlarmConfig = WKBaseAlarmConfig(),
    val resting: WKBaseAlarmConfig = WKBaseAlarmConfig(),
)
