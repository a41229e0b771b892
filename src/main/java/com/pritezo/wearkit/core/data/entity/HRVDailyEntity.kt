/*
 * Room table row holding a daily baseline range, baseline center and average, keyed by addr, ts
 * and rtype together.
 */
package com.pritezo.wearkit.core.data.entity

import androidx.room.Entity

@Entity(primaryKeys = ["addr", "ts", "rtype"])
internal class HRVDailyEntity(
    val dtype: Int,
    val addr: String,
    val token: String,
    val rtype: Int,
    val ts: Long,
    val baselineMin: Int,
    val baselineMax: Int,
    val baselineCenter: Int,
    val hrvAvg: Int
)
