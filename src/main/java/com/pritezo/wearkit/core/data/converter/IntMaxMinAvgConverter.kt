/*
 * Converts IntMaxMinAvg to and from "max,min,avg" text. Null or empty text reads as null. A
 * missing or non-integer part becomes 0, so "70,3.5" parses to max 70, min 0, avg 0.
 */
package com.pritezo.wearkit.core.data.converter

import androidx.room.TypeConverter
import com.pritezo.wearkit.base.model.data.IntMaxMinAvg

object IntMaxMinAvgConverter {

    @TypeConverter
    fun parse(s: String?): IntMaxMinAvg? {
        if (s == null || s.isEmpty()) {
            return null
        }
        val split = s.split(",")
        val max = split.getOrNull(0)?.toIntOrNull() ?: 0
        val min = split.getOrNull(1)?.toIntOrNull() ?: 0
        val avg = split.getOrNull(2)?.toIntOrNull() ?: 0
        return IntMaxMinAvg(max, min, avg)
    }

    @TypeConverter
    fun format(avg: IntMaxMinAvg?): String? {
        if (avg == null) {
            return null
        }
        return "${avg.max},${avg.min},${avg.avg}"
    }
}
