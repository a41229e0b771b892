package com.pritezo.wearkit.apis.model.data

/** The measures of the day's activity that a goal can be set for. */
enum class WKActivityAttribute {
    STEPS,
    DISTANCE,
    CALORIES,
    DURATION,
    NUMBER,
    SPORT_DURATION,
}
