/*
 * Converts FloatMaxMinAvg to and from "max,min,avg" text. Null or empty text reads as null.
 * Missing or unparseable parts become 0f, e.g. "1.5,abc" parses to max 1.5, min 0, avg 0.
 */
package com.pritezo.wearkit.core.data.converter

import androidx.room.TypeConverter
import com.pritezo.wearkit.base.model.data.FloatMaxMinAvg

object FloatMaxMinAvgConverter {

    @TypeConverter
    fun parse(s: String?): FloatMaxMinAvg? {
        if (s == null || s.isEmpty()) {
            return null
        }
        val split = s.split(",")
        val max = split.getOrNull(0)?.toFloatOrNull() ?: 0f
        val min = split.getOrNull(1)?.toFloatOrNull() ?: 0f
        val avg = split.getOrNull(2)?.toFloatOrNull() ?: 0f
        return FloatMaxMinAvg(max, min, avg)
    }

    @TypeConverter
    fun format(avg: FloatMaxMinAvg?): String? {
        if (avg == null) {
            return null
        }
        return "${avg.max},${avg.min},${avg.avg}"
    }
}
