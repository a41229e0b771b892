/*
 * Stores the five HeartRateDuration values as comma-separated text in the order warmUp,
 * fatBurning, aerobic, anaerobic, heartLimit. format and parse must keep the same order. Null or
 * empty text reads as null, and missing or non-integer parts become 0, e.g. "10,20" parses to 10,
 * 20, 0, 0, 0.
 */
package com.pritezo.wearkit.core.data.converter

import androidx.room.TypeConverter
import com.pritezo.wearkit.base.model.data.HeartRateDuration

object HeartRateDurationConverter {

    @TypeConverter
    fun parse(s: String?): HeartRateDuration? {
        if (s == null || s.isEmpty()) {
            return null
        }
        val split = s.split(",")
        val warmUp = split.getOrNull(0)?.toIntOrNull() ?: 0
        val fatBurning = split.getOrNull(1)?.toIntOrNull() ?: 0
        val aerobic = split.getOrNull(2)?.toIntOrNull() ?: 0
        val anaerobic = split.getOrNull(3)?.toIntOrNull() ?: 0
        val heartLimit = split.getOrNull(4)?.toIntOrNull() ?: 0
        return HeartRateDuration(warmUp, fatBurning, aerobic, anaerobic, heartLimit)
    }

    @TypeConverter
    fun format(duration: HeartRateDuration?): String? {
        if (duration == null) {
            return null
        }
        return "${duration.warmUp},${duration.fatBurning},${duration.aerobic},${duration.anaerobic},${duration.heartLimit}"
    }
}
