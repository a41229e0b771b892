/*
 * Room table row for one sport record, holding its totals, heart-rate durations and max/min/avg
 * summaries, keyed by addr and ts.
 */
package com.pritezo.wearkit.core.data.entity

import androidx.room.Entity

import com.pritezo.wearkit.apis.model.data.WKSportItem
import com.pritezo.wearkit.base.model.data.FloatMaxMinAvg
import com.pritezo.wearkit.base.model.data.HeartRateDuration
import com.pritezo.wearkit.base.model.data.IntMaxMinAvg
import com.pritezo.wearkit.base.model.data.SportType

/**
 * The key omits rtype, so two records with the same addr and ts map to one row whatever their
 * rtype.
 */
@Entity(primaryKeys = ["addr", "ts"])
internal class SportRecordEntity(
    val dtype: Int,
    val addr: String,
    val token: String,
    val rtype: Int,
    val ts: Long,  //时间
    @SportType val type: Int,
    val end: Long,  //结束时间
    val duration: Int,  //时长
    val distance: Double,  //距离
    val calories: Double,  //卡路里
    val steps: Int, //步数

    val hrDur: HeartRateDuration,
    val heartRate: IntMaxMinAvg,
    val cadence: IntMaxMinAvg,
    val pace: IntMaxMinAvg,
    val speed: FloatMaxMinAvg,

    @Deprecated("") val items: List<WKSportItem>?,
    val extra: String?,
)
