/*
 * Checks that rateSleep rates eight hours of sleep in deep, light and REM stages, with no awake
 * time, as GOOD.
 */
package com.pritezo.fitcloud.sdk.v2.features.builtin.ai

import com.pritezo.fitcloud.sdk.v2.model.data.FcSleepData
import com.pritezo.fitcloud.sdk.v2.model.data.FcSleepItem
import org.junit.Assert.assertEquals
import org.junit.Test

class HealthGuidanceGeneratorTest {

    @Test
    fun eightHoursOfSleepWithNormalStagesRateGood() {
        // Each item is a status, then a start and an end in milliseconds, so an hour is 3,600,000.
        // The items run back to back from 0 to 8 h, and the light stage appears both before and
        // after REM.
        val hour = 3_600_000L
        // 2 h deep (status 1), 4.5 h light (2), 1.5 h REM (4): 8 h asleep, no awake time.
        val items = listOf(
            FcSleepItem(2, 0, 2 * hour),
            FcSleepItem(1, 2 * hour, 4 * hour),
            FcSleepItem(4, 4 * hour, 5 * hour + hour / 2),
            FcSleepItem(2, 5 * hour + hour / 2, 8 * hour),
        )
        assertEquals(HealthGuidanceGenerator.Rating.GOOD, HealthGuidanceGenerator.rateSleep(FcSleepData(0, items, false)))
    }
}
