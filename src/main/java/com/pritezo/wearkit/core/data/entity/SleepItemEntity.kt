package com.pritezo.wearkit.core.data.entity

import androidx.room.Entity

/** A stretch of sleep of [type] from [ts] for [duration] seconds, counted to the day [belong]. */
@Entity(primaryKeys = ["addr", "ts", "rtype"])
internal class SleepItemEntity(
    val dtype: Int,
    val addr: String,
    val token: String,
    val rtype: Int,
    val belong: Long,
    val ts: Long,
    val type: Int,
    val duration: Int,
)
