/*
 * Names heart-rate alarm kinds: a minimum or maximum for exercise and resting.
 */
package com.pritezo.wearkit.apis.model.data

import androidx.annotation.Keep

@Keep
enum class WKHeartRateAlarmType {
    EXERCISE_MIN,
    EXERCISE_MAX,
    RESTING_MIN,
    RESTING_MAX
}
