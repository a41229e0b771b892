package com.pritezo.wearkit.core.data.entity

import androidx.room.Entity
import androidx.room.Ignore

/**
 * One reading of the data [type] (heart rate, blood oxygen, HRV, stress, blood pressure,
 * temperature) at [ts], as its [max], [min] and [avg]: a single value stands in all three, a pair
 * (for example systolic and diastolic) is max and min with avg their mean. [rtype] repeats the
 * type the reading was synced as.
 */
@Entity(primaryKeys = ["addr", "ts", "type"])
internal class BasicIntEntity(
    val dtype: Int,
    val addr: String,
    val token: String,
    val type: Int,
    val rtype: Int,
    val ts: Long,
    val min: Int,
    val avg: Int,
    val max: Int,
) {
    @Ignore
    constructor(dtype: Int, addr: String, token: String, type: Int, ts: Long, value: Int) :
        this(dtype, addr, token, type, type, ts, value, value, value)

    @Ignore
    constructor(dtype: Int, addr: String, token: String, type: Int, ts: Long, max: Int, min: Int) :
        this(dtype, addr, token, type, type, ts, min, (max + min) / 2, max)
}
