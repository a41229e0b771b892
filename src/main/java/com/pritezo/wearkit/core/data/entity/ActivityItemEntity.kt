package com.pritezo.wearkit.core.data.entity

import androidx.room.Entity

/**
 * The activity (steps, meters, kcal, ...) of a device from [ts]; [rtype] is the data type it was
 * synced as and [dtype] the kit (device type ordinal).
 */
@Entity(primaryKeys = ["addr", "ts", "rtype"])
internal class ActivityItemEntity(
    val dtype: Int,
    val addr: String,
    val token: String,
    val rtype: Int,
    val ts: Long,
    val steps: Int,
    val distance: Double,
    val calories: Double,
    val duration: Int,
    val number: Int,
    val sportDur: Int,
)
